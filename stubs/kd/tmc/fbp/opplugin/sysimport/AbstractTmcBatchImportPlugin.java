/*
 * Replacement of the shared framework's import plug-in base: hands each row to beforeImportOp
 * (a row that gets addErrMessage fails with those messages and is not saved), and after the save
 * hands afterImportOp each row's "success" and "id". Its default import type and key fields
 * apply when the import gives none.
 */
package kd.tmc.fbp.opplugin.sysimport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public abstract class AbstractTmcBatchImportPlugin extends BatchImportPlugin {

    private final List<String> errMessages = new ArrayList<>();
    private final List<Map<String, Object>> failedRows = new ArrayList<>();

    protected abstract void beforeImportOp(Map<String, Object> rowdata, Map<String, Object> option);

    protected abstract void afterImportOp(List<Map<String, Object>> datas);

    public abstract String getDefaultImportType();

    public abstract String getDefaultKeyFields();

    protected void addErrMessage(String msg) {
        errMessages.add(msg);
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        Map<String, Object> option = ctx.getOption();
        option.putIfAbsent("importtype", getDefaultImportType());
        option.putIfAbsent("KeyFields", getDefaultKeyFields());
        failedRows.clear();
        for (Iterator<ImportBillData> it = billdatas.iterator(); it.hasNext(); ) {
            ImportBillData row = it.next();
            errMessages.clear();
            try {
                beforeImportOp(row.getData(), option);
            } catch (RuntimeException e) {
                addErrMessage(String.valueOf(e.getMessage()));
            }
            if (!errMessages.isEmpty()) {
                logger.log(row.getStartIndex(), String.join(" ", errMessages)).fail();
                Map<String, Object> failed = new HashMap<>();
                failed.put("success", Boolean.FALSE);
                failed.put("id", null);
                failedRows.add(failed);
                it.remove();
            }
        }
    }

    @Override
    protected void afterSave(List<ImportBillData> billdatas, List<Object> ids) {
        List<Map<String, Object>> datas = new ArrayList<>(failedRows);
        for (Object id : ids) {
            Map<String, Object> data = new HashMap<>();
            data.put("success", id != null);
            data.put("id", id);
            datas.add(data);
        }
        afterImportOp(datas);
    }
}
