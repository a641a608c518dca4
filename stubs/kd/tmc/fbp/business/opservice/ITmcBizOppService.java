/*
 * Replacement of the shared framework's operation service: the work an operation does on its
 * records inside the transaction.
 */
package kd.tmc.fbp.business.opservice;

import kd.bos.dataentity.entity.DynamicObject;

public interface ITmcBizOppService {

    void process(DynamicObject[] dataEntitys);
}
