/*
 * Replacement of the shared framework's account helper: the bank accounts an organisation may
 * use are those it owns (bd_accountbanks.company).
 */
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

public class TmcAccountHelper {

    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return new QFilter("company", "=", orgId);
    }
}
