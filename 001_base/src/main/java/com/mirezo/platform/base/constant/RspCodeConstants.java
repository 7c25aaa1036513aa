/*
 * Response field names and four-digit result codes shared by responses. "0000" marks success,
 * "9999" a system error and "8888" a generalized-call error, and the run from "0001" to "0034"
 * names specific outcomes.
 */
package com.mirezo.platform.base.constant;

/**
 * @Description: 返回码
 */
public class RspCodeConstants {
	/**
	 * 返回码
	 */
	public static final String RESP_CODE = "respCode";
	/**
	 * RESP_CODE above and the four constants here are key names such as "respCode" and "total",
	 * not result codes. They label where the code, description, success flag or totals sit.
	 */
	public static final String RESP_DESC = "respDesc";
	public static final String RESP_FLAG = "success";
	public static final String RESP_PAGE = "total";
	public static final String RESP_PAGE_RECORDSTOTAL = "recordsTotal";
	// 通用成功的返回码和返回描述
	public static final String RESPCODE_SUCCESS = "0000";
	/**
	 * Only four codes have a matching description constant: success, system error,
	 * generalized-call error and batch-task success; the rest have none here.
	 */
	public static final String RESPCODE_SUCCESS_DESC = "操作成功";

	public static final String RESPCODE_ERROR = "9999";
	public static final String RESPCODE_ERROR_DESC = "系统异常";

	public static final String RESPCODE_GS_ERROR = "8888";
	public static final String RESPCODE_GS_ERROR_DESC = "泛化调用异常";

	/**
	 * The specific codes count up from "0001" to "0034" without gaps, so a new code should take
	 * "0035" to keep every value unique.
	 */
	public static final String RESPCODE_ERROR_PARAMS_CAN_NOT_BE_EMPRY = "0001";
	public static final String RESPCODE_ERROR_PARAMS_RESULT_IS_EMPTY = "0002";

	public static final String RESPCODE_ERROR_QRY_DATA_FAILURE = "0003";
	public static final String RESPCODE_ERROR_UPDATE_DATA_FAILURE = "0004";
	public static final String RESPCODE_ERROR_DEL_DATA_FAILURE = "0005";
	public static final String RESPCODE_ERROR_ADD_DATA_FAILURE = "0006";

	public static final String RESPCODE_ERROR_FORMAT_WRONG = "0007";
	public static final String RESPCODE_ERROR_TYPE_WRONG = "0008";
	public static final String RESPCODE_ERROR_UNAUTHORIZED = "0009";
	public static final String RESPCODE_ERROR_STATUS_WRONG = "0010";

	public static final String RESPCODE_ERROR_CALL_INTERFACE_FAILURE = "0011";
	public static final String RESPCODE_ERROR_NOT_ENOUGH_REMAININGCOUNT = "0012";
	public static final String RESPCODE_ERROR_TOO_LARGE_COUNT = "0013";
	public static final String RESPCODE_ERROR_DOWNLOAD_FAILURE = "0014";
	public static final String RESPCODE_ERROR_FILE_NOT_EXISTS = "0015";
	public static final String RESPCODE_ERROR_FILE_IS_EMPTY = "0016";
	public static final String RESPCODE_ERROR_PROP_NOT_EXISTS = "0017";
	public static final String RESPCODE_ERROR_PRICE_UNIT_CONVERSION_FAILURE = "0018";
	public static final String RESPCODE_ERROR_UPLOAD_ERROR = "0019";
	public static final String RESPCODE_ERROR_FILE_WRITE_ERROR = "0020";
	public static final String RESPCODE_ERROR_NOT_YET_STARTED = "0021";
	public static final String RESPCODE_ERROR_HAS_ENDED = "0022";
	public static final String RESPCODE_EEEROR_ALREADY_EXISTED = "0023";
	/**
	 * These three lack the RESPCODE_ prefix but belong to the same numbered run.
	 */
	public static final String CURRENT_LIMITING = "0024";
	public static final String REFUSING_TO_GENERATE_ID = "0025";
	public static final String EXT_BUSINESS_VALID_FAILURE = "0026";
	public static final String RESPCODE_ERROR_OUT_OF_STOCK = "0027";
	public static final String RESPCODE_ERROR_DUPLICATE_PARAM = "0028";
	public static final String RESPCODE_ERROR_GET_TGT_FAILURE = "0029";
	public static final String RESPCODE_ERROR_GET_ST_FAILURE = "0030";
	public static final String RESPCODE_ERROR_DECRYPT_FAILURE = "0031";
	public static final String RESPCODE_ERROR_ENCRYPT_FAILURE = "0032";
	public static final String RESPCODE_ERROR_CONSUMER_FAILURE = "0033";
	/**
	 * "0034" reports that a batch task was created, a success inside a run of error codes, so
	 * treating every code other than "0000" as failure would misread it.
	 */
	public static final String RESPCODE_SUCCESS_BATCH_TASK = "0034";
	public static final String RESPCODE_SUCCESS_BATCH_TASK_DESC = "批次任务创建成功";
}
