/*
 * Stand-in for the hosting platform's import plug-in: sees the rows before they are saved (and
 * may log and remove failing rows), and after they are saved.
 */
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;

public abstract class BatchImportPlugin {

    protected ImportContext ctx;

    public void initialize(ImportContext ctx) {
        this.ctx = ctx;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** The rows saved and, for each, the id it was saved under. */
    protected void afterSave(List<ImportBillData> billdatas, List<Object> ids) {
    }

    protected int getBatchImportSize() {
        return 100;
    }

    protected boolean isForceBatch() {
        return false;
    }
}
