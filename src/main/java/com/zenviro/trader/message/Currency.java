package com.zenviro.trader.message;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.util.DecimalHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.UUID;

import org.w3c.dom.Node;

/// This class used to store information about currencies, by which user could
/// convert more than one currency and trade.
/// </summary>
public class Currency extends BMessage implements IHashMapAbleMessage {
	/// <summary>
	/// Identitification of a currency
	/// </summary>
	public UUID Id;

	/// <summary>
	/// Abbreviation of the currency
	/// </summary>
	public String Code;

	/// <summary>
	/// Full name of the currency
	/// </summary>
	public String Name;

	/// <summary>
	/// The rate used when money goes in
	/// </summary>
	public BigDecimal RateIn;

	/// <summary>
	/// The rate used when money goes out
	/// </summary>
	public BigDecimal RateOut;

	/**
	 * Minimum funds deposit value, unit: \a currency.
	 */
	public BigDecimal MinDeposit = BigDecimal.ZERO;
	
	/**
	 * Returns false for any node name not listed, so the caller can tell the node was not
	 * consumed.
	 */
	@Override
	public boolean setValue(Node item) {
		boolean ret = true;

		String nodeName = item.getNodeName();
		if (nodeName.equals("Id")) {
			this.Id = MyDom.parseUUID(item);
		} else if (nodeName.equals("Code")) {
			this.Code = MyDom.getString(item);
		} else if (nodeName.equals("Name")) {
			this.Name = MyDom.getString(item);
		} else if (nodeName.equals("Decimals")) {
			this.Decimals = MyDom.parseInteger(item);
		} else if (nodeName.equals("RateIn")) {
			this.RateIn = MyDom.parseBigDecimal(item);
		} else if (nodeName.equals("RateOut")) {
			this.RateOut = MyDom.parseBigDecimal(item);
		} else if (nodeName.equals("MinDeposit")) {
			this.MinDeposit = MyDom.parseBigDecimal(item);
		} else {
			ret = false;
		}
		return ret;
	}
	
	@Override
	public void parserXml(Node node) {
		super.parserXml(node);
	}

	/// <summary>
	/// The exact decimal number of a currency
	/// </summary>
	public int Decimals;

	/**
	 * @return the decimals
	 */
	public int getDecimals() {
		return Decimals;
	}

	/**
	 * @param decimals
	 *            the decimals to set
	 */
	public void setDecimals(int decimals) {
		Decimals = decimals;
	}

	/**
	 * Exchange currency, convert the \a source to \a src. <br>
	 * Exchange the money from source currency to source account currency. Round
	 * the src amount according to <see cref="Decimals"/>, then convert to
	 * account exchange rate. And round result according to account's decimal.
	 * 
	 * @see <see cref="Decimals">Currency.Decimals</see>
	 * @param src
	 * @return
	 */
	public BigDecimal ExchangeTo(BigDecimal src, Currency dstAccountCurrency) {

		// A null destination means the logged-in account's currency. In that case the trader, its
		// data and its account must already be loaded.
		Currency currency = (dstAccountCurrency == null) ? TraderApplication
				.getTrader().mTraderData.getAccount().getCurrency()
				: dstAccountCurrency;

		BigDecimal ret = new BigDecimal(0);

		// depend on money in or out
		ret = DecimalHelper.round(src, (int) this.Decimals).multiply(
				src.compareTo(BigDecimal.ZERO) > 0 ? this.RateIn : RateOut)
				.setScale(currency.Decimals, RoundingMode.HALF_UP);

		return ret;
	}

	/**
	 * @return the id
	 */
	public UUID getId() {
		return Id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(UUID id) {
		Id = id;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return Code;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(String code) {
		Code = code;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return Name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		Name = name;
	}

	/**
	 * @return the rateIn
	 */
	public BigDecimal getRateIn() {
		return RateIn;
	}

	/**
	 * @return the rateOut
	 */
	public BigDecimal getRateOut() {
		return RateOut;
	}

	/**
	 * @param rateOut
	 *            the rateOut to set
	 */
	public void setRateOut(BigDecimal rateOut) {
		RateOut = rateOut;
	}
	
	/**
	 * Sorts by Code, so Code must be non-null on the left-hand currency.
	 */
	public static Comparator<Currency> getComparatorInstance() {
		Comparator<Currency> ret = new Comparator<Currency>() {

			@Override
			public int compare(Currency lhs, Currency rhs) {
				return lhs.Code.compareTo(rhs.Code);
			}
		};

		return ret;
	}

	/**
	 * Id is the map key, so two currencies with the same Id share one entry.
	 */
	@Override
	public UUID getHashKey() {
		return this.Id;
	}

	@Override
	public IHashMapAbleMessage getNewInstance() {
		
		return new Currency(); 
	}

	/**
	 * Trims MinDeposit to Decimals with HALF_DOWN and stores the trimmed value back. For example,
	 * 10.125 with Decimals 2 becomes 10.12. A value with fewer places than Decimals is left as is.
	 */
	public BigDecimal getMinDeposit() {
		if(this.MinDeposit !=null){
			if(this.MinDeposit.scale()>this.Decimals){
				this.MinDeposit=this.MinDeposit.setScale(this.Decimals,RoundingMode.HALF_DOWN);
			}
		}
		return MinDeposit;
	}
	
	/**
	 * Not rounded, unlike ExchangeTo. A null value gives zero instead of throwing.
	 */
	public BigDecimal getAccountValueShow(BigDecimal value, boolean isRateIn) {
		if(value!=null){
			return value.multiply(isRateIn ? RateIn : RateOut );
		}
		else{
			return BigDecimal.ZERO;
		}
	}
}
