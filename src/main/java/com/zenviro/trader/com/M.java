package com.zenviro.trader.com;

/**
 * Case-sensitive method-name strings sent in requests.
 */
public final class M {
    //back end method
    public final static String Quote = "Quote";

    /* Interface Methods */
    public final static String Login = "Login";
    /**
     * Most constants equal their own names. GetChartData, ApplyAccountTransfer and SaveLog differ,
     * so search by the value when matching request traffic.
     */
    public final static String GetInitData = "GetInitData";
    public final static String Place = "Place";
    public final static String Apply = "Apply";
    public final static String Recover = "Recover";
    /**
     * The value "AsyncGetChartData2ForMobile" differs from the constant name GetChartData.
     */
    public final static String GetChartData = "AsyncGetChartData2ForMobile";
    public final static String ModifyOrder = "ModifyOrder";
    public final static String CancelLMTOrder = "CancelLMTOrder";
    public final static String SetTransferState = "SetTransferState";
    public final static String UpdateMessageState = "UpdateMessageState";
    public final static String DeleteMessage = "DeleteMessage";
    public final static String GetEnableCommissionByLoginName = "GetEnableCommissionByLoginName";
    public final static String GetCommissionRebateByLoginName = "GetCommissionRebateByLoginName";
    public final static String GetFansByLoginName = "GetFansByLoginName";
    public final static String GetTopListByLoginName = "GetTopListByLoginName";
    public static final String GetPaymentCurrencies = "GetPaymentCurrencies";
    public static final String PaymentInstruction = "PaymentInstruction";
    public static final String SavePayResult = "SavePayResult";  //保存支付结果
    public static final String UpdatePassword = "UpdatePassword";  //修改密码
    public static final String SetIsSptReconfirmt = "SetIsSptReconfirmt";
    public static final String VerifyMarginPin = "VerifyMarginPin";
    public static final String GetAccountBankReferenceData = "GetAccountBankReferenceData";
    public static final String GetAccountBanksApproved = "GetAccountBanksApproved";
    public static final String GetAccountTransferDetails = "GetAccountTransferDetails";
    public static final String GetAccountTransferTargetInfo = "GetAccountTransferTargetInfo";
    /**
     * The value "ApplyTransfer" is shorter than the constant name ApplyAccountTransfer.
     */
    public static final String ApplyAccountTransfer = "ApplyTransfer";
    /**
     * The value "saveLog" begins with a lowercase letter, unlike the constant name SaveLog and the
     * other values.
     */
    public static final String SaveLog = "saveLog";
    public static final String GetDeliveryAddress = "GetDeliveryAddress"; // get delivery address
    public static final String ApplyDelivery = "ApplyDelivery";
    public static final String ClearWorkingOrder = "ClearWorkingOrder";
    public static final String UpdatePriceAlertState = "UpdatePriceAlertState";
    public static final String UpdateAccountsSetting = "UpdateAccountsSetting";
    public static final String GetInstrumentIcon = "GetInstrumentIcon";
    public static final String UpdateInstrumentSetting = "UpdateInstrumentSetting";
    public final static String QueryOrder = "QueryOrder";
    public final static String GetSelectableItemsForSetting = "GetSelectableItemsForSetting";

    public static final String GetPaymentOrderInfo = "GetPaymentOrderInfo";
    public static final String ModifyTelephoneIdentificationCode = "ModifyTelephoneIdentificationCode";
    public static final String InstalmentPayoff = "InstalmentPayoff";  //归还分期
}
