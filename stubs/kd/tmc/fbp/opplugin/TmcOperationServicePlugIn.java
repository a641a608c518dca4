/*
 * Replacement of the shared framework's operation plug-in base: adds the validators its subclass
 * names (the extra ones, then the main one) and runs its service on the records in the
 * operation's transaction.
 */
package kd.tmc.fbp.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class TmcOperationServicePlugIn extends AbstractOperationServicePlugIn {

    public ITmcBizOppService getBizOppService() {
        return null;
    }

    public AbstractTmcBizOppValidator getBizOppValidator() {
        return null;
    }

    public AbstractTmcBizOppValidator[] getBizOppValidators() {
        return null;
    }

    @Override
    public void onAddValidators(List<AbstractValidator> validators) {
        AbstractTmcBizOppValidator[] extra = getBizOppValidators();
        if (extra != null) {
            for (AbstractTmcBizOppValidator validator : extra) {
                validators.add(validator);
            }
        }
        AbstractTmcBizOppValidator main = getBizOppValidator();
        if (main != null) {
            validators.add(main);
        }
    }

    @Override
    public void beginOperationTransaction(DynamicObject[] dataEntities) {
        ITmcBizOppService service = getBizOppService();
        if (service != null) {
            service.process(dataEntities);
        }
    }
}
