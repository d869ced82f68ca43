/*
 * Turns a JSON parameter string into the settings of one download. Required fields urls,
 * relativeCDNFilename and savePath are checked in that order, and the first failure clears isValid
 * and stops parsing, leaving later fields at their defaults. A partial download (type 1) also
 * needs toIndex greater than fromIndex. The constructor treats any exception as invalid, while
 * refresh later rereads only the fields that parseVariable handles.
 */
package com.mideria.download;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class DownloadArg {
	/**
	 * 完整文件下载标识
	 */
	public static final int WholeFile = 0;
	/**
	 * 分段文件下载标识
	 */
	public static final int PartialFile = 1;
	/**
	 * 源文件URL路径(HTTP)
	 */
	private String[] sourceUrls = null;
	/**
	 * 目标文件路径
	 */
	private String destPath = "";

	/**
	 * Passed by DownloadHelper as the key of its native callbacks for this request.
	 */
	private String relativeCDNFilename;
	
	//分段下载标识(0:完整下载,1:分段下载)
	private int type = WholeFile;
	//是否多线程下载
	private boolean isMultiThread = false;
	//下载线程数
	private int threadLimit = 1;
	//是否下载限速
	private boolean isSpeedLimit = false;
	//目标文件大小
	private long targetSize = 0;
	//分段文件开始位置
	private long fromIndex = 0;
	//分段文件结束位置
	private long toIndex = -1;
	//重试次数
	private int retryCountLimit = 3;
	//摘要算法类型
	private EDigestType digestType = EDigestType.SHA1;
	//摘要值，无为忽略
	private String digest = "";
	
	//参数是否合法校验结果
	private boolean isValid = true;

	/**
	 * Never throws: an exception from parse, such as the NullPointerException from a missing
	 * required key, is printed and clears isValid, so callers must check isValid().
	 */
	public DownloadArg(String param) {
		try {
			parse(param);
		} catch (Exception e) {
			isValid = false;
			e.printStackTrace();
		}
	}

	private void parse(String param) {
		JSONObject obj = JSON.parseObject(param);
        if(obj != null){
        	// getJSONArray returns null when urls is absent, and calling toArray on it throws into
        	// the constructor's catch.
        	sourceUrls = obj.getJSONArray("urls").toArray(new String[0]);
			if(sourceUrls.length < 1){
				System.out.println("DownloadHelper DownloadArg error,not found filed:urls\n");
				isValid = false;
				return;
			}
			
			relativeCDNFilename = obj.getString("relativeCDNFilename");
			// getRelativeCDNFilename returns relativeCDNFilename, so this checks that field, not the entries
			// of urls.
			if(getRelativeCDNFilename().isEmpty()){
				System.out.println("DownloadHelper DownloadArg error,not found filed:relativeCDNFilename\n");
				isValid = false;
				return;
			}

			destPath = obj.getString("savePath");
			if(destPath.isEmpty()){
				System.out.println("DownloadHelper DownloadArg error,not found filed:savePath\n");
				isValid = false;
				return;
			}

			// Optional keys keep their defaults when absent; any type other than 1 counts as a
			// whole-file download.
			if(obj.containsKey("type")){
				type = obj.getIntValue("type");
			}
			
			if(obj.containsKey("fromIndex")){
				fromIndex = obj.getLongValue("fromIndex");
			}
			
			if(obj.containsKey("toIndex")){
				toIndex = obj.getLongValue("toIndex");
			}
			
			//文件下载时处理分段字段
			if(isSplitFile()){
				// Example: type=1, fromIndex=100, toIndex=100 is rejected and toIndex=101 passes;
				// whole-file requests skip this check, so their default toIndex of -1 is accepted.
				if(toIndex <= fromIndex){
					System.out.println(String.format("DownloadHelper DownloadArg error,type=%d toIndex=%d <= fromIndex=%d\n",
							this.type, this.toIndex, this.fromIndex));
					isValid = false;
					return;
				}
			}

			// Read only after the range check, so a rejected range leaves targetSize at 0.
			if(obj.containsKey("size")){
				targetSize = obj.getLongValue("size");
			}
			
			//处理可变字段
			parseVariable(obj);
        }else {
        	isValid = false;
        	System.out.println("DownloadHelper DownloadArg error,param:" + param);
        }
	}
	
	/**
	 * 分析可变字段
	 */
	private void parseVariable(JSONObject obj){
		// Used by both parse and refresh; each field changes only when its key is present.
		if(obj.containsKey("bMultiThread")){
			isMultiThread = obj.getBooleanValue("bMultiThread");
		}
		
		if(obj.containsKey("threadLimit")){
			threadLimit = obj.getIntValue("threadLimit");
		}
		
		if(obj.containsKey("bSpeedLimit")){
			isSpeedLimit = obj.getBooleanValue("bSpeedLimit");
		}
		
		if(obj.containsKey("retryCountLimit")){
			retryCountLimit = obj.getIntValue("retryCountLimit");
		}
		
		if(obj.containsKey("hash")){
			digest = obj.getString("hash");
		}
		
		if(obj.containsKey("digestType")){
			digestType = EDigestType.getEnumByType(obj.getIntValue("digestType"));
		}
	}
	
	public String getDestPath() {
		return destPath;
	}

	public String getDigest() {
		return digest;
	}

	public EDigestType getDigestType() {
		return digestType;
	}

	public String getRelativeCDNFilename() {
		return relativeCDNFilename;
	}

	public long getFromIndex() {
		return fromIndex;
	}

	public int getRetryCountLimit() {
		return retryCountLimit;
	}

	public String[] getSourceUrls() {
		return sourceUrls;
	}

	public long getTargetSize() {
		return targetSize;
	}

	public int getThreadLimit() {
		return threadLimit;
	}

	public long getToIndex() {
		return toIndex;
	}

	public boolean isMultiThread() {
		return isMultiThread;
	}
	
	public boolean isSpeedLimit() {
		return isSpeedLimit;
	}

	public boolean isSplitFile() {
		return type == PartialFile;
	}

	public boolean isValid() {
		return isValid;
	}

	/**
	 * 更新可变字段
	 */
	public void refresh(String param) {
		// A malformed string is only printed here and never changes isValid, and the required
		// fields and index range are not rechecked.
		try {
			JSONObject obj = JSON.parseObject(param);
			if(obj != null){
				parseVariable(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * These setters skip the toIndex > fromIndex check that parse applies.
	 */
	public void setFromIndex(long fromIndex) {
		this.fromIndex = fromIndex;
	}

	public void setMultiThread(boolean isMultiThread) {
		this.isMultiThread = isMultiThread;
	}

	public void setRetryCountLimit(int retryCountLimit) {
		this.retryCountLimit = retryCountLimit;
	}

	public void setSpeedLimit(boolean isSpeedLimit) {
		this.isSpeedLimit = isSpeedLimit;
	}

	public void setThreadLimit(int threadLimit) {
		this.threadLimit = threadLimit;
	}

	public void setToIndex(long toIndex) {
		this.toIndex = toIndex;
	}
}
