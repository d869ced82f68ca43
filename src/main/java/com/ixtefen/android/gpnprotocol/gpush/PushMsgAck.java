/*
 * Represents an acknowledgement that carries a required message id and a repeated list of uint32
 * values, as an immutable Wire protobuf message with a Builder and a codec in ADAPTER. Decoding
 * puts tag 1 into Msgid, appends each tag 2 occurrence to the builder's FailList and saves
 * unrecognised tags as unknown fields. It then calls build(), which checks that Msgid is present.
 * The constructor freezes FailList into an immutable copy, and newBuilder hands back a mutable
 * copy, so changes to a builder never reach an existing message.
 */
package com.ixtefen.android.gpnprotocol.gpush;

import com.squareup.wire.FieldEncoding;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoAdapter;
import com.squareup.wire.ProtoReader;
import com.squareup.wire.ProtoWriter;
import com.squareup.wire.WireField;
import com.squareup.wire.internal.Internal;

import okio.ByteString;

import java.io.IOException;
import java.util.List;

public final class PushMsgAck extends Message<PushMsgAck, PushMsgAck.Builder> {
  public static final ProtoAdapter<PushMsgAck> ADAPTER = new ProtoAdapter_PushMsgAck();

  private static final long serialVersionUID = 0L;

  public static final Integer DEFAULT_MSGID = 0;

  /**
   * required
   */
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#UINT32",
      label = WireField.Label.REQUIRED
  )
  public final Integer Msgid;

  /**
   * asRepeated writes each element as its own tag-2 entry. uint32 values above Integer.MAX_VALUE
   * come back as negative Integers, so 4294967295 reads as -1.
   */
  @WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#UINT32",
      label = WireField.Label.REPEATED
  )
  public final List<Integer> FailList;

  public PushMsgAck(Integer Msgid, List<Integer> FailList) {
    this(Msgid, FailList, ByteString.EMPTY);
  }

  public PushMsgAck(Integer Msgid, List<Integer> FailList, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.Msgid = Msgid;
    // Copies the caller's list into an immutable one, so later changes to that list do not alter
    // this message.
    this.FailList = Internal.immutableCopyOf("FailList", FailList);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof PushMsgAck)) return false;
    PushMsgAck o = (PushMsgAck) other;
    return unknownFields().equals(o.unknownFields())
        && Msgid.equals(o.Msgid)
        && FailList.equals(o.FailList);
  }

  @Override
  public int hashCode() {
    // Cached in the inherited hashCode field. Each field is folded in with a multiplier of 37, in
    // the same order that equals compares them.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + Msgid.hashCode();
      result = result * 37 + FailList.hashCode();
      hashCode = result;
    }
    return result;
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.Msgid = Msgid;
    builder.FailList = Internal.copyOf("FailList", FailList);
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(", Msgid=").append(Msgid);
    // An empty FailList is left out. Msgid 5 with no failures prints PushMsgAck{Msgid=5`}`, and
    // with [3, 4] it prints PushMsgAck{Msgid=5, FailList=[3, 4]}.
    if (!FailList.isEmpty()) builder.append(", FailList=").append(FailList);
    return builder.replace(0, 2, "PushMsgAck{").append('}').toString();
  }

  public static final class Builder extends Message.Builder<PushMsgAck, Builder> {
    public Integer Msgid;

    public List<Integer> FailList;

    public Builder() {
      // Starts with a mutable empty list, so decode can append tag-2 values directly without
      // calling the setter.
      FailList = Internal.newMutableList();
    }

    /**
     * required
     */
    public Builder Msgid(Integer Msgid) {
      this.Msgid = Msgid;
      return this;
    }

    public Builder FailList(List<Integer> FailList) {
      // Rejects null elements, then keeps the caller's list itself and not a copy. build() later
      // copies it into the message.
      Internal.checkElementsNotNull(FailList);
      this.FailList = FailList;
      return this;
    }

    @Override
    public PushMsgAck build() {
      if (Msgid == null) {
        throw Internal.missingRequiredFields(Msgid, "Msgid");
      }
      return new PushMsgAck(Msgid, FailList, super.buildUnknownFields());
    }
  }

  private static final class ProtoAdapter_PushMsgAck extends ProtoAdapter<PushMsgAck> {
    ProtoAdapter_PushMsgAck() {
      super(FieldEncoding.LENGTH_DELIMITED, PushMsgAck.class);
    }

    @Override
    public int encodedSize(PushMsgAck value) {
      // Must match the bytes encode writes: the tagged Msgid, one tagged entry per FailList
      // element, and the raw unknown fields.
      return ProtoAdapter.UINT32.encodedSizeWithTag(1, value.Msgid)
          + ProtoAdapter.UINT32.asRepeated().encodedSizeWithTag(2, value.FailList)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, PushMsgAck value) throws IOException {
      ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.Msgid);
      ProtoAdapter.UINT32.asRepeated().encodeWithTag(writer, 2, value.FailList);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public PushMsgAck decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.Msgid(ProtoAdapter.UINT32.decode(reader)); break;
          // Each tag-2 occurrence adds one element, so FailList keeps the order of the input.
          case 2: builder.FailList.add(ProtoAdapter.UINT32.decode(reader)); break;
          default: {
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            Object value = fieldEncoding.rawProtoAdapter().decode(reader);
            builder.addUnknownField(tag, fieldEncoding, value);
          }
        }
      }
      reader.endMessage(token);
      return builder.build();
    }

    @Override
    public PushMsgAck redact(PushMsgAck value) {
      Builder builder = value.newBuilder();
      // Removes only unknown fields. Msgid and FailList are kept as decoded.
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
