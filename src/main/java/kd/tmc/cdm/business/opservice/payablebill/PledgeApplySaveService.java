package kd.tmc.cdm.business.opservice.payablebill;

/**
 * 质押申请单保存：与贴现申请单相同，每行金额取其票据的票面金额，表头金额为各行之和。
 */
public class PledgeApplySaveService extends DiscountApplySaveService {
}
