package com.zenviro.trader.message;

import com.zenviro.trader.com.util.MyStringHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.w3c.dom.Node;

/**
 * This class is used to describe the DeliverySpecification.The
 * DeliverySpecification derives from BMessage.
 */
public class DeliverySpecification extends BMessage {
	/**
	 * get or set the Id of the DeliverySpecification.
	 */
	public UUID Id;

	/**
	 * get or set the Code of the DeliverySpecification.
	 */
	public String Code;

	/**
	 * get or set the Details,which is the array list of detail.
	 */
	public ArrayList<BigDecimal> Details = new ArrayList<BigDecimal>();

	/**
	 * get or set the DeliverySpecificationDetails,which is the array list of
	 * DeliverySpecificationDetail.
	 */
	public ArrayList<DeliverySpecificationDetail> DeliverySpecificationDetails = new ArrayList<DeliverySpecificationDetail>();

	@Override
	public boolean setValue(Node item) {
		boolean ret = true;

		String nodeName = item.getNodeName();
		String nodeValue = item.getNodeValue();
		if (nodeName.equals("Id")) {
			this.Id = MyDom.parseUUID(item);
		} else if (nodeName.equals("Code")) {
			this.Code = nodeValue;
		} else if (nodeName.equals("Details")) {
			updateToDetails(item);
		} else if (nodeName.equals("DeliverySpecificationDetails")) {
			BMessage.parseValuesToList(item, this.DeliverySpecificationDetails,
					new DeliverySpecificationDetail(),
					"DeliverySpecificationDetail");
		} else {
			ret = false;
		}
		return ret;
	}

	/**
	 * Replaces the whole list. The comma-separated values are parsed and sorted ascending, so
	 * "5,1,2.5" becomes [1, 2.5, 5]. One non-numeric entry throws NumberFormatException after the
	 * list has already been cleared.
	 */
	private void updateToDetails(Node item) {
		this.Details.clear();
		String[] details = item.getNodeValue().split(",");
		for (String value : details) {
			this.Details.add(new BigDecimal(value));
		}
		Collections.sort(this.Details);
	}

	/**
	 * The first detail whose Size equals the argument wins. BigDecimal.equals also compares scale,
	 * so 1.0 does not match 1.00. Returns zero when nothing matches.
	 */
	public BigDecimal getDeliveryCharge(BigDecimal size) {
		for (DeliverySpecificationDetail detail : this.DeliverySpecificationDetails) {
			if (detail.Size.equals(size)) {
				return detail.DeliveryCharge;
			}
		}
		return BigDecimal.ZERO;
	}

	/**
	 * This class is used to describe the DeliverySpecificationDetail.The
	 * DeliverySpecificationDetail derives from BCmpMessage.
	 */
	public static class DeliverySpecificationDetail extends BCmpMessage {
		private String Id = null;

		/**
		 * get or set the Size, which is the decimal value of size.
		 */
		public BigDecimal Size;

		public BigDecimal getSize() {
			return this.Size;
		}

		/**
		 * get or set the DeliveryCharge, which is the decimal value.
		 */
		public BigDecimal DeliveryCharge;

		public BigDecimal getDeliveryCharge() {
			return this.DeliveryCharge;
		}

		@Override
		public boolean setValue(Node item) {
			boolean ret = true;
			String nodeName = item.getNodeName();

			if (nodeName.equals("Id")) {
				this.Id = MyDom.getString(item);
			} else if (nodeName.equals("Size")) {
				this.Size = MyDom.parseBigDecimal(item);
			} else if (nodeName.equals("DeliveryCharge")) {
				this.DeliveryCharge = MyDom.parseBigDecimal(item);
			} else {
				ret = false;
			}
			return ret;
		}

		/**
		 * When this detail has a non-empty Id, the Ids decide the order and Size is ignored.
		 * Otherwise a null Size on either side puts this detail after the other.
		 */
		@Override
		public int compareTo(BCmpMessage another) {

			if (!MyStringHelper.isNullOrEmpty(this.Id)) {
				return this.Id
						.compareTo(((DeliverySpecificationDetail) another).Id);
			}
			if (this.Size == null
					|| ((DeliverySpecificationDetail) another).Size == null) {
				return 1;
			}
			return this.Size.compareTo(((DeliverySpecificationDetail) another).Size);
		}

		@Override
		public DeliverySpecificationDetail getNewInstance() {
			return new DeliverySpecificationDetail();
		}
	}
}
