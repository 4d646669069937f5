/*
 * Holds one physical inventory request for an account, filled one XML child node at a time through
 * setValue and then read by the display getters. The IsDelivery flag splits the behaviour:
 * delivery requests report RequireQuantity as their weight and map DeliveryStatus to a status
 * text, while other entries report RawQuantity and a single examination text. Weight formatting
 * and getInstrument both look the instrument up through the account by InstrumentId, so the
 * account and InstrumentId must be in place before they are called. The nested relation class
 * links a delivery request to an open order and is keyed by that pair of ids.
 */
package com.zenviro.trader.message;

import com.zenviro.trader.R;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

public class PendingInventory extends BMessage {
    public String Code = "";
    public UUID Id;
    public UUID AccountId;
    public UUID InstrumentId;
    public String Unit;
    public Date SubmitTime;
    public Date AvailableTime;
    /**
     * Defaults to true, so an entry whose XML lacks an IsDelivery node is treated as a delivery
     * request by getWeight, getWeightString and getStatusString.
     */
    public boolean IsDelivery = true;
    public TraderEnums.DeliveryRequestStatus DeliveryStatus;
    /**
     * Both quantities start at zero rather than null, so getWeight has a value before the matching
     * nodes are parsed; FinalQuantity and AdjustedQuantity below have no default and stay null
     * until their nodes arrive.
     */
    public BigDecimal RequireQuantity = BigDecimal.ZERO;
    public BigDecimal RawQuantity = BigDecimal.ZERO;
    public Date DeliveryTime;
    public TraderEnums.ScrapDepositStatus DepositStatus;
    public Date AcceptTime;
    public BigDecimal FinalQuantity;
    public BigDecimal AdjustedQuantity;

    @Override
    public boolean setValue(org.w3c.dom.Node item) {
        // Matches the node by name, parses it into the one field it names and returns true; any
        // name not listed leaves every field unchanged and returns false.
        boolean ret = true;
        String nodeName = item.getNodeName();
        String nodeValue = item.getNodeValue();
        if (nodeName.equals("Id")) {
            Id = MyDom.parseUUID(item);
        } else if (nodeName.equals("Code")) {
            Code = MyDom.getString(item);
        } else if (nodeName.equals("AccountId")) {
            AccountId = MyDom.parseUUID(item);
        } else if (nodeName.equals("InstrumentId")) {
            InstrumentId = MyDom.parseUUID(item);
        } else if (nodeName.equals("Unit")) {
            Unit = MyDom.getString(item);
        } else if (nodeName.equals("IsDelivery")) {
            IsDelivery = MyDom.parseBool(item);
        } else if (nodeName.equals("Status") || nodeName.equals("DeliveryStatus")) {
            DeliveryStatus = MyDom.parseEnumsType(item, TraderEnums.DeliveryRequestStatus.class);
        } else if (nodeName.equals("AvailableTime")) {
            AvailableTime = MyDom.parseDate(item);
        } else if (nodeName.equals("RequireQuantity")) {
            RequireQuantity = MyDom.parseBigDecimal(item);
        } else if (nodeName.equals("SubmitTime")) {
            SubmitTime = MyDom.parseDate(item);
        } else if (nodeName.equals("AvailableTime")) {
            AvailableTime = MyDom.parseDate(item);
        } else if (nodeName.equals("DeliveryTime")) {
            DeliveryTime = MyDom.parseDate(item);
        } else if (nodeName.equals("DepositStatus")) {
            DepositStatus = MyDom.parseEnumsType(item, TraderEnums.ScrapDepositStatus.class);
        } else if (nodeName.equals("AcceptTime")) {
            AcceptTime = MyDom.parseDate(item);
        } else if (nodeName.equals("RawQuantity")) {
            RawQuantity = MyDom.parseBigDecimal(item);
        } else if (nodeName.equals("FinalQuantity")) {
            FinalQuantity = MyDom.parseBigDecimal(item);
        } else if (nodeName.equals("AdjustedQuantity")) {
            AdjustedQuantity = MyDom.parseBigDecimal(item);
        } else {
            ret = false;
        }
        return ret;
    }
    @Override
    public void parserXml(org.w3c.dom.Node node) {
        super.parserXml(node);
    }


    public String getSubmitTimeString() {
        // Formats the date part only; a missing submit time shows as four dashes.
        return SubmitTime != null ? TimeHelper.getTimeString(SubmitTime, "yyyy-MM-dd") : "----";
    }

    public boolean isDelivery() {
        return IsDelivery;
    }

    public BigDecimal getRawQuantity() {
        return RawQuantity;
    }

    public BigDecimal getFinalQuantity() {

        return FinalQuantity;
    }

    public BigDecimal getAdjustedQuantity() {
        return AdjustedQuantity;
    }

    public Instrument getInstrument() {
        return getAccount().getInstrumentById(InstrumentId);
    }

    public BigDecimal getWeight() {
        return IsDelivery ? RequireQuantity : RawQuantity;
    }

    public String getWeightString() {
        // The number of decimals comes from the instrument's physical lot setting, not from the
        // quantity's own scale.
        int decimal = getInstrument().getPhysicalLotDecimal();
        return DecimalHelper.format(IsDelivery ? RequireQuantity : RawQuantity, decimal);
    }

    public String getStatusString() {
        // Starts from the OrderPlaced text, which any delivery status not matched by a case below
        // keeps.
        int resId = R.string.OrderPlaced;
        if (IsDelivery) {
            // Switching on an enum dereferences it, so DeliveryStatus must be set on a delivery
            // request before this is called.
            switch (DeliveryStatus) {
                case OrderCreated:
                    resId = R.string.Physical_ContractConverted;
                    break;
                case Cancelled:
                    resId = R.string.Physical_Canceled;
                    break;
                case Approved:
                    resId = R.string.Physical_Approved;
                    break;
                case Hedge:
                    resId = R.string.Physical_RequestCanceled;
                    break;
                case Accepted:
                    resId = R.string.Physical_Submitted;
                    break;
                case Delivered:
                    resId = R.string.Physical_DeliveryCompletede;
                    break;
                case Stocked:
                    resId = R.string.Physical_StockIsAvailable;
                    break;
                default:
                    break;
            }
        } else {
            // Non-delivery entries always show the examination text; DepositStatus is not
            // consulted here.
            resId = R.string.Physical_ExaminationInProcess;
        }
        return TraderFunc.getResString(resId);
    }

    public UUID getId() {
        return Id;
    }

    public UUID getInstrumentId() {
        return InstrumentId;
    }

    public String getCode() {
        return Code;
    }

    public TraderEnums.DeliveryRequestStatus getStatus() {
        return DeliveryStatus;
    }

    public BigDecimal getRequireQuantity() {
        return RequireQuantity;
    }

    /**
     * Sorts by Code, descending. Entries with a null or empty Code compare equal to each other
     * and sort after all entries that have a Code.
     */
    public static Comparator<PendingInventory> getComparatorInstance() {
        return new Comparator<PendingInventory>() {
            @Override
            public int compare(PendingInventory lhs, PendingInventory rhs) {
                // Empty codes are handled first so compareTo is never called on a null Code.
                boolean lhsEmpty = MyStringHelper.isNullOrEmpty(lhs.Code);
                boolean rhsEmpty = MyStringHelper.isNullOrEmpty(rhs.Code);
                if (lhsEmpty || rhsEmpty) {
                    // For example, lhs with an empty Code and rhs with "A" yields 1, placing lhs
                    // after rhs.
                    return lhsEmpty == rhsEmpty ? 0 : (lhsEmpty ? 1 : -1);
                }
                // Arguments are swapped to reverse the order: lhs "B" and rhs "A" give
                // "A".compareTo("B") < 0, so "B" sorts first.
                return rhs.Code.compareTo(lhs.Code);
            }
        };
    }

    public static class DeliveryRequestOrderRelation extends BMessage implements IHashMapAbleMessage {
        public UUID DeliveryRequestId;
        public UUID OpenOrderId;
        public BigDecimal DeliveryLot;
        public BigDecimal DeliveryQuantity;

        @Override
        public boolean setValue(org.w3c.dom.Node item) {
            boolean ret = true;
            // Nodes are offered to BMessage first; only names the base class does not accept are
            // matched here, and unknown names return false.
            if (!super.setValue(item)) {
                String nodeName = item.getNodeName();
                if (nodeName.equals("DeliveryRequestId")) {
                    DeliveryRequestId = MyDom.parseUUID(item);
                } else if (nodeName.equals("OpenOrderId")) {
                    OpenOrderId = MyDom.parseUUID(item);
                } else if (nodeName.equals("DeliveryLot")) {
                    DeliveryLot = MyDom.parseBigDecimal(item);
                } else if (nodeName.equals("DeliveryQuantity")) {
                    DeliveryQuantity = MyDom.parseBigDecimal(item);
                } else {
                    ret = false;
                }
            }
            return ret;
        }

        @Override
        public String getHashKey() {
            // Both ids must be set, since toString is called on each; the key takes the form
            // requestId,orderId, so the same pair always yields the same key.
            return DeliveryRequestId.toString() + "," + OpenOrderId.toString();
        }

        @Override
        public IHashMapAbleMessage getNewInstance() {
            return new DeliveryRequestOrderRelation();
        }
    }
}
