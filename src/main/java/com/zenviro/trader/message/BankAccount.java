/*
 * Holds one bank account record read from XML through setValue, one child node at a time, and
 * builds display text and Android view intents from its fields. Bank, province and city names are
 * looked up in the application's shared AccountBanks tables by the stored ids, so those tables
 * must already be loaded for getBankName and getAddress to return names. getBankName stores a name
 * it finds in BankName, and toDetailString then reuses it. Both intent builders use one URL
 * pattern that appends the display culture and the owning account's id to IPSOpenURL.
 */
package com.zenviro.trader.message;

import android.content.Intent;
import android.net.Uri;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.AccountBanks;
import com.zenviro.trader.util.TraderFunc;

import java.util.UUID;

import org.w3c.dom.Node;

public class BankAccount extends BMessage {
   public UUID BankId;
   public String AccountBankNo;
   public String AccountBankType;
   public String AccountBankProp;
   public UUID AccountBankBCId;
   public String AccountBankBCName;
   public String AccountOpener;
   public String CountryID;
   public String IdType;
   public String IdNo;
   public String BankProvinceId;
   public String BankCityId;
   public String BankAddress;
   public String SwiftCode;
   public boolean EnableIPS;
   public String IPSOpenURL;
   public int IpsState;
   public String BankName;

   public UUID Id = new UUID(0L, 0L);

   public BankAccount() {
   }

   public UUID get_Id() {
      return this.Id;
   }

   @Override
   public boolean setValue(Node item) {
      // Only "Id" is matched case-sensitively; every other name ignores case. Unrecognised nodes
      // leave all fields untouched, and the method returns true for every node.
      boolean ret = true;
      String nodeName = item.getNodeName();
      if (nodeName.equals("Id")) {
         this.Id = MyDom.parseUUID(item);
      }
      else if (nodeName.equalsIgnoreCase("BankId")) {
         this.BankId = MyDom.parseUUID(item);
      }
      else if(nodeName.equalsIgnoreCase("CountryID")) {
         this.CountryID = MyDom.getString(item);
      }
      else if(nodeName.equalsIgnoreCase("BankName")) {
         this.BankName = MyDom.getString(item);
      }
      else if (nodeName.equalsIgnoreCase("AccountBankNo")) {
         this.AccountBankNo = MyDom.getString(item);
      }
      else if (nodeName.equalsIgnoreCase("AccountBankType")) {
         this.AccountBankType = MyDom.getString(item);
      }
      else if (nodeName.equalsIgnoreCase("AccountOpener")) {
         this.AccountOpener = MyDom.getString(item);
      }
      else if (nodeName.equalsIgnoreCase("AccountBankProp")) {
         this.AccountBankProp = MyDom.getString(item);
      }
      else if (nodeName.equalsIgnoreCase("AccountBankBCId")) {
         this.AccountBankBCId = MyDom.parseUUID(item);
      }
      else if (nodeName.equalsIgnoreCase("AccountBankBCName")) {
         this.AccountBankBCName = MyDom.getString(item);
      }
      else if (nodeName.equalsIgnoreCase("IdType")) {
         this.IdType = MyDom.getString(item);
      }
      else if (nodeName.equalsIgnoreCase("IdNo")) {
         this.IdNo = MyDom.getString(item);
      }
      else if (nodeName.equalsIgnoreCase("BankProvinceId")) {
         this.BankProvinceId = MyDom.getString(item);
      }
      else if (nodeName.equalsIgnoreCase("BankCityId")) {
         this.BankCityId = MyDom.getString(item);
      }
      else if (nodeName.equalsIgnoreCase("BankAddress")) {
         this.BankAddress = MyDom.getString(item);
      }
      else if (nodeName.equalsIgnoreCase("SwiftCode")) {
         this.SwiftCode = MyDom.getString(item);
      }
      else if (nodeName.equalsIgnoreCase("EnableIPS")) {
         this.EnableIPS = MyDom.parseBool(item);
      }
      else if (nodeName.equalsIgnoreCase("IPSOpenURL")) {
         this.IPSOpenURL = MyDom.getString(item);
      }
      else if (nodeName.equalsIgnoreCase("IpsState")) {
         this.IpsState = MyDom.parseInteger(item);
      }

      return ret;
   }

   public TraderEnums.AccountBankTypes getAccountBankTypes() {
      TraderEnums.AccountBankTypes ret = TraderEnums.AccountBankTypes.Other;
      // Maps the code text to an enum: "IPS" in any case gives IPS, "0" or "00" gives BankCard,
      // "1" or "01" gives BankBook, and anything else, such as "2", falls back to Other.
      if(AccountBankType.equalsIgnoreCase("IPS")) {
         ret = TraderEnums.AccountBankTypes.IPS;
      } else if(AccountBankType.equalsIgnoreCase("00") || AccountBankType.equalsIgnoreCase("0")) {
         ret = TraderEnums.AccountBankTypes.BankCard;
      } else if(AccountBankType.equalsIgnoreCase("01") || AccountBankType.equalsIgnoreCase("1")) {
         ret = TraderEnums.AccountBankTypes.BankBook;
      }
      return ret;
   }

   public String getBankName() {
      // Fills BankName from the bank table, keyed by the BankId string, only when no name was
      // parsed. A name that is found is stored, so later calls skip the lookup; an unknown id
      // leaves BankName as it was.
      if(MyStringHelper.isNullOrEmpty(BankName) && this.BankId != null) {
         Bank bank = TraderApplication.getTrader().getTraderData().getAccountBanks().Banks.get(this.BankId.toString());
         if(bank != null) {
            this.BankName = bank.Name;
         }
      }

      return BankName;
   }

   public String toDetailString() {
      StringBuilder sb = new StringBuilder();
      // Joins opener, bank name and account number with dashes; opener "X", bank "Y" and number
      // "123" give "X-Y-123".
      sb.append(AccountOpener).append("-").append(getBankName()).append("-").append(AccountBankNo);
      return sb.toString();
   }

   public String getAddress() {
      AccountBanks accountBanks = TraderApplication.getTrader().mTraderData.getAccountBanks();
      StringBuilder sb = new StringBuilder();

      // Each part is added only when its id or text is set. A province or city missing from the
      // table adds nothing, and a found name is followed by one space. Province "P", city "C" and
      // address "12 Road" give "P C 12 Road".
      if(!MyStringHelper.isNullOrEmpty(this.BankProvinceId)) {
         Province p = accountBanks.Provinces.get(this.BankProvinceId);
         sb.append(p == null ? "" : p.Name + " ");
      }

      if(!MyStringHelper.isNullOrEmpty(this.BankCityId)) {
         City p = accountBanks.Cities.get(this.BankCityId);
         sb.append(p == null ? "" : p.Name + " ");
      }

      if(!MyStringHelper.isNullOrEmpty(this.BankAddress)) {
         sb.append(this.BankAddress);
      }

      return sb.toString();
   }

   public int getIpsState() {
      return this.IpsState;
   }

   public Intent getIPSOpenURLIntent() {
      String language = TraderFunc.getLanguageType(null).toString();
      // For IPSOpenURL "u" the URL becomes "u?culture=<language>&accountId=<account id>". The VIEW
      // action leaves it to the system to choose an app that can open the URL.
      String ipsOpenUrl = String.format("%1$s?culture=%2$s&accountId=%3$s", this.IPSOpenURL, language, getAccount().getId().toString());
      Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(ipsOpenUrl));
      return intent;
   }

   public Intent getIPSDepositIntent() {
      String language = TraderFunc.getLanguageType(null).toString();
      // Builds the same URL as getIPSOpenURLIntent with an extra w=1 query parameter. A "?" is
      // always inserted directly after IPSOpenURL.
      String ipsOpenUrl = String.format("%1$s?culture=%2$s&accountId=%3$s&w=1", this.IPSOpenURL, language, getAccount().getId().toString());
      Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(ipsOpenUrl));
      return intent;
   }
}
