/*
 * One page of an OSS listing; callers pass nextMarker into the next request for as long as
 * truncated is true.
 */
package com.mirezo.platform.file.model;

import com.aliyun.oss.model.OSSObjectSummary;

import java.util.List;

import lombok.Data;

/**
 * OSS分页列举结果
 */
@Data
public class OssObjectRsp {

	/**
	 * 是否还有下一页
	 */
	private boolean truncated;

	private List<OSSObjectSummary> ossObjectSummaries;

	/**
	 * 下一页的起始标记
	 */
	private String nextMarker;
}
