/*
 * Checks how OpenApiSaveResultUtil.convent turns a list of per-bill ApiSaveError trees into an
 * ApiSaveResult. A bill with no message anywhere in its tree yields no item. Bill indexes keep
 * each bill's zero-based position in the input, and entry-row errors carry row numbers counted
 * from 1.
 */
package kd.bos.openapi.action.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.openapi.api.result.ApiSaveError;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;

class OpenApiSaveResultUtilTest {

    @Test
    void conventKeepsBillIndexesAndNumbersEntryRowsFromOne() {
        // Position 0 has no messages, so no item should come from it.
        ApiSaveError saved = new ApiSaveError(null);
        ApiSaveError failedBill = new ApiSaveError(null);
        failedBill.getErrorSet().add("bad total");
        ApiSaveError deepBill = new ApiSaveError(null);
        ApiSaveError row1 = new ApiSaveError("lines");
        ApiSaveError row2 = new ApiSaveError("lines");
        ApiSaveError subRow = new ApiSaveError("sublines");
        subRow.getErrorSet().add("bad count");
        // This first sub row has no message but still counts as row 1, which makes subRow row 2.
        row2.getChildErrorList().add(new ApiSaveError("sublines"));
        row2.getChildErrorList().add(subRow);
        deepBill.getChildErrorList().add(row1);
        deepBill.getChildErrorList().add(row2);

        ApiSaveResult result = OpenApiSaveResultUtil.convent(List.of(saved, failedBill, deepBill), "demo_bill");

        List<ApiSaveItemData> items = result.getResult();
        assertEquals(2, items.size());
        // failedBill sat at position 1 of the input, and its index stays 1 although the bill
        // before it was dropped.
        assertEquals(1, items.get(0).getBillIndex());
        ApiSaveRowErrorData billError = items.get(0).getErrors().get(0);
        assertEquals("demo_bill", billError.getEntityKey());
        assertNull(billError.getRowIndex());
        assertEquals(2, items.get(1).getBillIndex());
        ApiSaveRowErrorData rowError = items.get(1).getErrors().get(0);
        // Only subRow holds a message, so the deep bill yields a single row error, with parent row
        // 2 and row 2.
        assertEquals(1, items.get(1).getErrors().size());
        assertEquals("sublines", rowError.getEntityKey());
        assertEquals(2, rowError.getParentRowIndex());
        assertEquals(2, rowError.getRowIndex());
        // The first message in bill order comes from failedBill.
        assertEquals("bad total", result.fetchFirstErrorMessage());
    }
}
