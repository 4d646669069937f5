/*
 * Holds the state of a transfer from the current account to another account, plus the XML parsing
 * that fills its target details and any transaction error. The constructor builds the list of
 * currencies the user can send from. For a multi-currency account that list is the base currency
 * first, then every other currency with a non-zero fund balance, sorted. A selected index picks
 * one entry from that list. Target details parsed from XML supply a rate and a decimal count, and
 * the target amount is recomputed from the source amount whenever the source amount or the target
 * details change.
 */
package com.zenviro.trader.data;

import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.Currency;
import com.zenviro.trader.message.Fund;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Node;

public class AccountTransferData extends BMessage {
    private BigDecimal sourceAmount;
    private BigDecimal targetAmount;
    /**
     * While null, no target account details are known: the rate is treated as 1 and the target
     * amount simply mirrors the source amount.
     */
    private AccountTransferTargetInfo targetInfo = null;
    private String targetAccountCode;
    /**
     * Index 0 always holds the account's base currency, so the list is never empty once the
     * constructor finishes.
     */
    private final List<Currency> _sourceCurrencies = new ArrayList<Currency>();
    private int _selectCurrency = 0;

    private Date expireDate;

    /**
     * Filled only by setValue from a "TransactionError" element; stays null otherwise.
     */
    private String TransactionError = null;

    /**
     * Target account details read from XML child elements; RateIn converts a source amount into
     * the target currency and Decimals sets the rounding of the result.
     */
    public static class AccountTransferTargetInfo extends BMessage {
        public UUID accountID;
        public UUID currencyID ;
        public String lastName = "";
        public TraderEnums.Gender gender = TraderEnums.Gender.Unknown;
        /**
         * Defaults to ONE so a conversion made before RateIn is parsed leaves the amount
         * unchanged.
         */
        public BigDecimal RateIn = BigDecimal.ONE;
        public int Decimals;
        @Override
        public boolean setValue(Node item) {
            String name = item.getNodeName();
            boolean ret = true;
            if (name.equalsIgnoreCase("accountID")) {
                accountID = MyDom.parseUUID(item);
            } else if (name.equalsIgnoreCase("lastName")) {
                lastName = MyDom.getString(item);
            } else if (name.equalsIgnoreCase("gender")) {
                gender = MyDom.parseEnumsType(item, TraderEnums.Gender.class);
            } else if (name.equalsIgnoreCase("currencyID")) {
                currencyID = MyDom.parseUUID(item);
            } else if (name.equalsIgnoreCase("RateIn")) {
                RateIn = MyDom.parseBigDecimal(item);
            } else if (name.equalsIgnoreCase("Decimals")) {
                Decimals = MyDom.parseInteger(item);
            }else{
                ret = false;
            }
            return ret;
        }

        @Override
        public void parserXml(Node node) {
            super.parserXml(node);
        }

        public UUID getAccountID() {
            return this.accountID;
        }

        public void setAccountID(UUID accountID) {
            this.accountID = accountID;
        }

        public String getLastName() {
            return this.lastName;
        }

        public TraderEnums.Gender getGender() {
            return this.gender;
        }

        public UUID getCurrencyID() {
            return this.currencyID;
        }

        public BigDecimal getRateIn() {
            return this.RateIn;
        }

        public int getDecimals() {
            return this.Decimals;
        }

        /**
         * Returns null when sourceAmount is null, otherwise sourceAmount times RateIn rounded by
         * DecimalHelper.round to Decimals places; for example 200 with RateIn 0.5 and Decimals 2
         * passes 100.0 to the rounding.
         */
        public BigDecimal getTargetAmount(BigDecimal sourceAmount) {
            BigDecimal targetAmount = sourceAmount;
            if (sourceAmount != null){
                targetAmount = DecimalHelper.round(sourceAmount.multiply(RateIn), Decimals);
            }
            Log.d("getTargetAmount", "targetAmount = " + String.valueOf(targetAmount) + "sourceAmount = " + sourceAmount);
            return targetAmount;
        }

        /**
         * Gender picks the title format: Female or Male get their own resource, and Unknown or any
         * other value falls back to the unknown-gender title; lastName is the single format
         * argument.
         */
        public String getLastNameText() {
            int resID = R.string.UnknowGenderLastNameTitle;
            if (gender == TraderEnums.Gender.Female) {
                resID = R.string.FemaleLastNameTitle;
            } else if (gender == TraderEnums.Gender.Male) {
                resID = R.string.MaleLastNameTitle;
            }
            return String.format(TraderFunc.getResString(resID), lastName);
        }
    }

    /**
     * The account comes from getAccount() and must be available when this object is constructed,
     * since its currencies, funds and trade-day settings are read here.
     */
    public AccountTransferData() {
        Account account = getAccount();

        targetAccountCode = "";
        if (account.IsMultiCurrency) {
            for (Currency cur : account.Currencies.values()) {
                Fund fund = account.getAccountFund().getCurrencyFund(cur.getId());
                // The base currency is skipped here because it is inserted at index 0 below;
                // currencies with no fund or a zero balance are dropped, while negative balances
                // are kept because only equality with zero is tested.
                if (!account.getCurrency().Id.equals(cur.Id) && fund != null
                        && fund.getBalanceValue().compareTo(BigDecimal.ZERO) != 0) {
                    _sourceCurrencies.add(cur);
                }
            }

            // Sorting happens before the base currency is inserted, so the comparator cannot move
            // the base currency away from index 0.
            Collections.sort(_sourceCurrencies, Currency.getComparatorInstance());
            _sourceCurrencies.add(0, account.getCurrency());

            _selectCurrency = 0;
        } else {
            _selectCurrency = 0;
            _sourceCurrencies.add(account.getCurrency());
        }

        // By default the transfer expires at the end of the current trading day.
        expireDate = account.getSettings().getTradeDay().EndTime;
    }

    public BigDecimal getSourceAmount() {
        return sourceAmount;
    }

    public BigDecimal getTargetAmount() {
        return targetAmount;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getTargetAccountCode() {
        return targetAccountCode;
    }

    public void setTargetAccountCode(String targetAccountCode) {
        this.targetAccountCode = targetAccountCode;
    }

    /**
     * Starts at 0 and changes only through setErrorCode.
     */
    private int errorCode = 0;

    /**
     * Unlike onSourceAmountChange, this multiplies by RateIn without rounding, and for a null,
     * zero or negative amount it leaves targetAmount at its previous value.
     */
    public void setSourceAmount(BigDecimal sourceAmount) {
        this.sourceAmount = sourceAmount;
        if(sourceAmount!=null && sourceAmount.compareTo(BigDecimal.ZERO)>0){
            if(targetInfo == null){
                targetAmount = sourceAmount;
            }else{
                targetAmount = sourceAmount.multiply(targetInfo.RateIn);
            }
        }
    }
    public void setTargetAmount(BigDecimal targetAmount){
        this.targetAmount = targetAmount;
    }
    public String getSourceAmountText(){
        // Null, zero and negative amounts all display as an empty string.
        return (sourceAmount==null || sourceAmount.compareTo(BigDecimal.ZERO)<=0)?"":sourceAmount.toString();
    }
    public String getTargetAmountText(){
        // When target details are present, the amount is formatted to the target's Decimals;
        // otherwise its plain toString is used.
        return (targetAmount == null)?"":(targetInfo==null?targetAmount.toString():DecimalHelper.format(targetAmount, targetInfo.getDecimals()));
    }
    public String getSourceAmountString(){
        // Requires a non-null sourceAmount; returns it negated, so 25 becomes "-25".
        return sourceAmount.multiply(new BigDecimal(-1)).toString();
    }
    public String getTargetAmountString(){
        // Same negation as the source string, so targetAmount must be set before this is called.
        return targetAmount.multiply(new BigDecimal(-1)).toString();
    }
    /**
     * A null or non-positive amount clears targetAmount; otherwise the target is either the same
     * amount or the rounded conversion from the target details.
     */
    public void onSourceAmountChange(BigDecimal sourceAmount){
        this.sourceAmount = sourceAmount;
        if(this.sourceAmount == null || this.sourceAmount.compareTo(BigDecimal.ZERO)<=0)
            this.targetAmount = null;
        else{
            if (targetInfo == null)
                targetAmount = sourceAmount;
            else
                targetAmount = targetInfo.getTargetAmount(sourceAmount);
        }
    }
    /**
     * Recomputes without a positivity check; a null sourceAmount gives a null targetAmount either
     * way.
     */
    public void updateForTargetInfoChange(){
        if (targetInfo == null)
            targetAmount = sourceAmount;
        else
            targetAmount = targetInfo.getTargetAmount(sourceAmount);
    }
    public BigDecimal getRate(){
        return targetInfo == null?BigDecimal.ONE:targetInfo.getRateIn();
    }
    public String getRateString(){
        return getRate().toString();
    }

    public Date getExpireDate(){
        return expireDate;
    }
    public String getExpireDateString(){
        return TimeHelper.getTimeString(expireDate, "yyyy-MM-dd HH:mm");
    }
    public void setExpireDate(Date expireDate){
        this.expireDate = expireDate;
    }
    public AccountTransferTargetInfo getTargetInfo() {
        return targetInfo;
    }
    /**
     * Applies the same recomputation as updateForTargetInfoChange, so setting or clearing the
     * details immediately refreshes targetAmount.
     */
    public void setTargetInfo(AccountTransferTargetInfo targetInfo){
        this.targetInfo = targetInfo;

        if (this.targetInfo == null)
            targetAmount = sourceAmount;
        else
            targetAmount = this.targetInfo.getTargetAmount(sourceAmount);
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;
        if(item.getNodeName().equalsIgnoreCase("TransactionError")){
            TransactionError = MyDom.getString(item);
        }else {
            ret = false;
        }
        return ret;
    }

    @Override
    public void parserXml(Node node) {
        super.parserXml(node);
    }

    public int getSelectCurrency(){
        return _selectCurrency;
    }
    public void setSelectCurrency(int selectCurrency){
        this._selectCurrency = selectCurrency;
    }
    public Currency getSourceCurrency(){
        // _selectCurrency must lie within the list; setSelectCurrency does not check the range.
        return this._sourceCurrencies.get(_selectCurrency);
    }
    public List<Currency> get_currencies(){
        return this._sourceCurrencies;
    }
    public boolean isTargetInfoUpdated(){
        // True once non-null target details have been set.
        return targetInfo != null;
    }
    public String getTransactionError(){
        return TransactionError;
    }
}
