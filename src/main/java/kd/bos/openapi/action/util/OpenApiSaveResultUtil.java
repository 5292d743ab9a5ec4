/*
 * Converts per-bill save outcomes into the result structure the front end reads. The list overload
 * skips successful bills and builds one item for each failed bill. An item holds one row for
 * bill-level errors, plus one row for each erroneous entry row found by walking child errors
 * recursively. Row numbers are one-based, and each nested row records only its direct parent's row
 * number.
 */
package kd.bos.openapi.action.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.openapi.api.result.ApiSaveError;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;

/**
 * 常用OpenApi保存结果工具类
 *
 */
public class OpenApiSaveResultUtil {

	/**
	 * 将接口返回值转为前台可识别的错误列表
	 *
	 * @param errorList (ApiSaveError)
	 * @param formId 单据标识
	 * @return {@link ApiSaveResult}
	 */
	public static ApiSaveResult convent(List<ApiSaveError> errorList, String formId) {
		ApiSaveResult result = new ApiSaveResult();
		result.getResult().addAll(convent(errorList, formId, null));
		return result;
	}

	private static List<ApiSaveItemData> convent(List<ApiSaveError> errorList, String formId, Boolean b) {
		List<ApiSaveItemData> list = new ArrayList<>(errorList.size());
		// billIndex is the zero-based position in errorList, so skipped successes leave gaps; with
		// three bills where only the second fails, the single item has billIndex 1.
		for (int i = 0; i < errorList.size(); i++) {
			ApiSaveError error = errorList.get(i);
			if (error.isSuccess()) {
				continue;
			}
			int billIndex = i;
			ApiSaveItemData item = convent(error, formId, billIndex);
			item.setBillIndex(billIndex);
			// Always false here, because successful bills were skipped above.
			item.setBillStatus(error.isSuccess());
			list.add(item);
		}
		return list;
	}

	/**
	 * 主单错误
	 *
	 * @param error ApiSaveError
	 * @param formId 单据标识
	 * @param billIndex 行号
	 * @return {@link ApiSaveItemData}
	 */
	public static ApiSaveItemData convent(ApiSaveError error, String formId, int billIndex) {
		ApiSaveItemData	item = new ApiSaveItemData();
		item.setKeys(error.getKeys());
		if (!error.getErrorSet().isEmpty()) {
			item.getErrors().add(new ApiSaveRowErrorData(formId, error.getKeys(), error.getErrorSet()));
		}
		// 对分录的值进行遍历
		getRowErrorData(error, item, null);
		return item;
	}

	private static void getRowErrorData(ApiSaveError error, ApiSaveItemData item, Integer entryRowIndex) {
		List<ApiSaveError> childErrorList = error.getChildErrorList();
		for (int i = 0; i < childErrorList.size(); i++) {
			ApiSaveError childError = childErrorList.get(i);
			if (!childError.getErrorSet().isEmpty()) {
				ApiSaveRowErrorData entryRow;
				// Top-level entry rows carry only their own number; deeper rows also carry their
				// parent's number, e.g. the third child under entry row 1 gets parent 1, row 3.
				if (entryRowIndex == null) {
					entryRow = new ApiSaveRowErrorData(childError.getEntryKey(), childError.getKeys(), childError.getErrorSet(), i + 1);
				} else {
					entryRow = new ApiSaveRowErrorData(childError.getEntryKey(), childError.getKeys(), childError.getErrorSet(), entryRowIndex, i + 1);
				}
				item.getErrors().add(entryRow);
			}
			// Recurses even when this child has no errors of its own, since its children may.
			getRowErrorData(childError, item, i + 1);
		}
	}
}
