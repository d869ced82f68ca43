/*
 * Holds one required string, Region, as an immutable Wire protobuf message that converts to and
 * from the wire format through the static ADAPTER. Decoding reads tagged fields into a Builder,
 * keeps unrecognised tags as unknown fields, and calls build(), which rejects input lacking tag 1.
 * Encoding writes tag 1 followed by the saved unknown bytes, so those bytes survive a round trip.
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

public final class GetRegionResponse extends Message<GetRegionResponse, GetRegionResponse.Builder> {
  /**
   * The superclass constructor and callers share this codec to encode, decode and size instances.
   */
  public static final ProtoAdapter<GetRegionResponse> ADAPTER =
      new ProtoAdapter_GetRegionResponse();

  private static final long serialVersionUID = 0L;

  public static final String DEFAULT_REGION = "";

  /**
   * required
   */
  @WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.REQUIRED
  )
  public final String Region;

  public GetRegionResponse(String Region) {
    this(Region, ByteString.EMPTY);
  }

  public GetRegionResponse(String Region, ByteString unknownFields) {
    super(ADAPTER, unknownFields);
    this.Region = Region;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof GetRegionResponse)) return false;
    GetRegionResponse o = (GetRegionResponse) other;
    // Assumes Region is non-null, as build() ensures. Messages that differ only in preserved
    // unknown fields are unequal.
    return unknownFields().equals(o.unknownFields())
        && Region.equals(o.Region);
  }

  @Override
  public int hashCode() {
    // The inherited hashCode field caches the result, and zero means not yet computed. A hash that
    // really comes out as zero is therefore recomputed on every call.
    int result = hashCode;
    if (result == 0) {
      result = unknownFields().hashCode();
      result = result * 37 + Region.hashCode();
      hashCode = result;
    }
    return result;
  }

  @Override
  public Builder newBuilder() {
    Builder builder = new Builder();
    builder.Region = Region;
    builder.addUnknownFields(unknownFields());
    return builder;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(", Region=").append(Region);
    // Swaps the leading ", " for the class name, so a Region of "eu" yields
    // GetRegionResponse{Region=eu}.
    return builder.replace(0, 2, "GetRegionResponse{").append('}').toString();
  }

  public static final class Builder extends Message.Builder<GetRegionResponse, Builder> {
    public String Region;

    public Builder() {
    }

    /**
     * required
     */
    public Builder Region(String Region) {
      this.Region = Region;
      return this;
    }

    @Override
    public GetRegionResponse build() {
      // Region is required, so a decoded message without tag 1 fails here instead of producing a
      // null field.
      if (Region == null) {
        throw Internal.missingRequiredFields(Region, "Region");
      }
      return new GetRegionResponse(Region, super.buildUnknownFields());
    }
  }

  private static final class ProtoAdapter_GetRegionResponse extends ProtoAdapter<GetRegionResponse> {
    ProtoAdapter_GetRegionResponse() {
      super(FieldEncoding.LENGTH_DELIMITED, GetRegionResponse.class);
    }

    @Override
    public int encodedSize(GetRegionResponse value) {
      return ProtoAdapter.STRING.encodedSizeWithTag(1, value.Region)
          + value.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, GetRegionResponse value) throws IOException {
      ProtoAdapter.STRING.encodeWithTag(writer, 1, value.Region);
      writer.writeBytes(value.unknownFields());
    }

    @Override
    public GetRegionResponse decode(ProtoReader reader) throws IOException {
      Builder builder = new Builder();
      long token = reader.beginMessage();
      // nextTag returns -1 at the end of the current message, which ends the loop. A repeated tag
      // 1 overwrites the earlier value, so the last one wins.
      for (int tag; (tag = reader.nextTag()) != -1;) {
        switch (tag) {
          case 1: builder.Region(ProtoAdapter.STRING.decode(reader)); break;
          default: {
            // Unrecognised tags are read with their raw encoding and stored, so encode can write
            // them back unchanged.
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
    public GetRegionResponse redact(GetRegionResponse value) {
      Builder builder = value.newBuilder();
      // Only unknown fields are dropped. Region has no redaction mark and is kept.
      builder.clearUnknownFields();
      return builder.build();
    }
  }
}
