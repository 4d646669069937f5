/*
 * Keeps an account's funds: mFund in the account's own currency, plus one Fund per currency in
 * mCurrencyFundList, matched by Id. parserXml merges a Fund or Funds element and then calls reSum.
 * For multi-currency accounts, reSum rebuilds five mFund totals from the converted per-currency
 * funds. During position calculation, clearFundFloat zeroes the floating amounts. addFundFloat and
 * addFundNecessary then add them to the matching currency fund and, after conversion, to mFund.
 * onCalculateFinish finalises every fund. The calculation methods and reSum synchronize on this
 * object.
 */
package com.zenviro.trader.message;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.UUID;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AccountFund extends BMessage implements MessagePackable {
    /**
     * Account-currency totals. The field is final, so references handed out stay valid across
     * updates.
     */
    public final Fund mFund = new Fund(true);
    /**
     * Per-currency funds, updated in place and removed by Id.
     */
    public final ArrayList<Fund> mCurrencyFundList = new ArrayList<Fund>();

    public boolean setValue(Node item) {
        boolean ret = true;
        String name = item.getNodeName();

        // Names are matched case-sensitively. Any other name returns false without being passed to
        // the base class.
        if (name.equals("Fund")) {
            mFund.parserXml(item);
        } else if (name.equals("Funds")) {
            setLisByXmlNode(item, new Fund());
        } else {
            ret = false;
        }
        return ret;
    }

    public void parserXml(Node node) {
        // The node passed here is itself the Fund or Funds element, not its parent.
        setValue(node);
        reSum();
    }

    /**
     * Only the runtime type of t is used, to decide which element name is merged; its contents are
     * ignored.
     */
    private<T> void setLisByXmlNode(Node item, T t) {
        NodeList Types = item.getChildNodes();
        for (int j = 0; j < Types.getLength(); j++) {
            Node item1 = Types.item(j);
            String name1 = item1.getNodeName();
            if (name1.equals("Add") || name1.equals("Updated")) {
                if (name1.equals("Updated")) {
                }
                NodeList Addeds = item1.getChildNodes();
                for (int k = 0; k < Addeds.getLength(); k++) {
                    Node item2 = Addeds.item(k);
                    String name2 = item2.getNodeName();

                    if (t instanceof Fund && name2.equals("Fund")) {
                        // The incoming fund is parsed once just to read its Id. An existing fund
                        // is then re-parsed from the same node, so objects already held elsewhere
                        // see the new values. Otherwise the fresh object is appended.
                        Fund f = new Fund();
                        f.parserXml(item2);
                        Fund updateF = getCurrencyFund(f.Id);
                        if (updateF != null) {
                            updateF.parserXml(item2);
                        } else {
                            mCurrencyFundList.add(f);
                        }
                    }
                }
            } else if (name1.equals("Removed")) {
                NodeList Addeds = item1.getChildNodes();
                for (int k = 0; k < Addeds.getLength(); k++) {
                    Node item2 = Addeds.item(k);
                    String name2 = item2.getNodeName();
                    if (t instanceof Fund && name2.equals("Fund")) {
                        // Parsed only to obtain the Id that delete looks up.
                        Fund ins = new Fund();
                        ins.parserXml(item2);
                        delete(ins);
                    }
                }
            }
        }
    }

    public Fund getFund() {
        return mFund;
    }

    public ArrayList<Fund> getCurrencyFundList() {
        return mCurrencyFundList;
    }


    public Fund getCurrencyFund(UUID Id) {
        // Linear search by Id; returns null when no fund matches.
        Fund fund = null;
        for (int i = 0; i < mCurrencyFundList.size(); i++) {
            fund = mCurrencyFundList.get(i);
            if (fund.Id.equals(Id)) {
                break;
            } else {
                fund = null;
            }
        }
        return fund;
    }

    public void delete(Object o) {
        if (o instanceof Fund) {
            // An unmatched Id makes getCurrencyFund return null, and that null is what is passed
            // to remove.
            mCurrencyFundList.remove(getCurrencyFund(((Fund) o).Id));
        }
    }

    //判断是否支持多币种
    public boolean isMult() {
        return getAccount().getIsMultiCurrency();
    }

    //清空资金浮动
    public synchronized void  clearFundFloat() {
        // Resets floating values before a recalculation. Per-currency funds in the list are reset
        // as well.
        mFund.InterestPLFloat = BigDecimal.ZERO;
        mFund.TradePLFloat = BigDecimal.ZERO;
        mFund.StoragePLFloat = BigDecimal.ZERO;
        mFund.Necessary = BigDecimal.ZERO;
        mFund.setTotalUnpaidAmount(BigDecimal.ZERO);
        mFund.setPhysicalNecessary(BigDecimal.ZERO);
        mFund.setValueAsMargin(BigDecimal.ZERO);

        if (isMult() || !mCurrencyFundList.isEmpty()) {
            for (int i = 0; i < mCurrencyFundList.size(); i++) {
                Fund curFund = mCurrencyFundList.get(i);
                curFund.InterestPLFloat = BigDecimal.ZERO;
                curFund.TradePLFloat = BigDecimal.ZERO;
                curFund.StoragePLFloat = BigDecimal.ZERO;
                curFund.Necessary = BigDecimal.ZERO;
                curFund.setTotalUnpaidAmount(BigDecimal.ZERO);
                curFund.setPhysicalNecessary(BigDecimal.ZERO);
                curFund.setValueAsMargin(BigDecimal.ZERO);
            }
        }
    }

    //增加资金浮动
    public synchronized void addFundFloat(Account account, UUID currencyIDOfPosition, BigDecimal addPLFull, BigDecimal addIPLFull, BigDecimal addSPL, BigDecimal unpaidAuount) {
        // Only the first currency fund with the position's currency Id receives the raw amounts.
        // mFund is updated even when none matches.
        for (int i = 0; i < mCurrencyFundList.size(); i++) {
            Fund cuFund = mCurrencyFundList.get(i);
            if (cuFund.Id.equals(currencyIDOfPosition)) {
                cuFund.InterestPLFloat = cuFund.InterestPLFloat.add(addIPLFull);
                cuFund.TradePLFloat = cuFund.TradePLFloat.add(addPLFull);
                cuFund.StoragePLFloat = cuFund.StoragePLFloat.add(addSPL);
                cuFund.setTotalUnpaidAmount(cuFund.getTotalUnpaidAmount().add(unpaidAuount));
                break;
            }
        }

        // Each amount is converted separately before being added. For example, a trade P/L of 100
        // in currency C adds 100 to C's fund and adds 100 converted from C to mFund.TradePLFloat.
        mFund.InterestPLFloat = mFund.InterestPLFloat.add(exchangeToFund(account, currencyIDOfPosition, addIPLFull));
        mFund.TradePLFloat = mFund.TradePLFloat.add(exchangeToFund(account, currencyIDOfPosition, addPLFull));
        mFund.StoragePLFloat = mFund.StoragePLFloat.add(exchangeToFund(account, currencyIDOfPosition, addSPL));
        mFund.setTotalUnpaidAmount(mFund.getTotalUnpaidAmount().add(exchangeToFund(account, currencyIDOfPosition, unpaidAuount)));
    }

    //增加资金必须量
    public synchronized void addFundNecessary(Account account, UUID currencyID, BigDecimal addNecessaryFull, BigDecimal addPhysicalNecessaryFull) {
        for (int i = 0; i < mCurrencyFundList.size(); i++) {
            Fund curFund = mCurrencyFundList.get(i);
            if (curFund.Id.equals(currencyID)) {
                curFund.Necessary = curFund.Necessary.add(addNecessaryFull);
                curFund.setPhysicalNecessary(curFund.getPhysicalNecessary().add(addPhysicalNecessaryFull));
                break;
            }
        }
        // Same split as addFundFloat: raw amounts go to the matching currency fund, converted
        // amounts go to mFund.
        mFund.Necessary = mFund.Necessary.add(exchangeToFund(account, currencyID, addNecessaryFull));
        BigDecimal addPhysicalNecessary = exchangeToFund(account, currencyID, addPhysicalNecessaryFull);
        mFund.setPhysicalNecessary(mFund.getPhysicalNecessary().add(addPhysicalNecessary));
    }

    //换算成账户货币
    public synchronized BigDecimal exchangeToFund(Account account, UUID currencyID, BigDecimal value) {
        // Looks up the source currency through the account by Id, then converts the value into the
        // account's own currency with ExchangeTo.
        Currency srcCur = account.getCurrency(currencyID);
        return srcCur.ExchangeTo(value, account.getCurrency());
    }

    public synchronized void onCalculateFinish() {
        // The account-currency total is finalised first, then each currency fund in list order.
        mFund.CalculateInit();
        mFund.setDecimals();
        for (int i = 0; i < mCurrencyFundList.size(); i++) {
            Fund f = mCurrencyFundList.get(i);
            f.CalculateInit();
            f.setDecimals();
        }
    }

    //获取所有资金的总和
    public synchronized void reSum() {
        // Only multi-currency accounts are re-summed; otherwise mFund keeps the values it was
        // given.
        if (isMult()  ) {
            // These five totals restart from zero and become the sum of every currency fund's
            // value converted to account currency. For example, balances of 100 in C1 and 50 in C2
            // become 100 converted from C1 plus 50 converted from C2. Necessary is therefore
            // replaced, not added to. Floating amounts are left alone.
            mFund.Balance = BigDecimal.ZERO;
            mFund.Necessary = BigDecimal.ZERO;
            mFund.PartialPaymentPhysicalNecessary = BigDecimal.ZERO;
            mFund.FrozenFund = BigDecimal.ZERO;
            mFund.TotalPaidAmount = BigDecimal.ZERO;
            for ( Fund fund : mCurrencyFundList) {
                // Each conversion uses the fund's own Id as the source currency.
                Account account = getAccount();
                UUID currencyID = fund.Id;
                mFund.Balance = mFund.Balance.add(exchangeToFund(account, currencyID, fund.Balance));
                mFund.Necessary =  mFund.Necessary.add(exchangeToFund(account, currencyID, fund.Necessary));
                mFund.PartialPaymentPhysicalNecessary =
                        mFund.PartialPaymentPhysicalNecessary.add(exchangeToFund(account, currencyID, fund.PartialPaymentPhysicalNecessary));
                mFund.FrozenFund =  mFund.FrozenFund.add(exchangeToFund(account, currencyID, fund.FrozenFund));
                mFund.TotalPaidAmount =  mFund.TotalPaidAmount.add(exchangeToFund(account, currencyID, fund.TotalPaidAmount));
            }
        }
    }
}
