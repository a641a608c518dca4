package kd.tmc.cdm.common.constant;

/**
 * 票据业务常量
 */
public class CdmBizConstant {

    /** bd_settlementtype 银行承兑汇票 */
    public static final Long SETTLEMENTTYPE_BANK = 91L;

    /** bd_settlementtype 商业承兑汇票 */
    public static final Long SETTLEMENTTYPE_BUSINESS = 92L;
}
