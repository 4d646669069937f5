/*
 * Holds one city record parsed from XML: its id, its display name and the id of its province. Id
 * starts as "-1" and Name as empty until parsed.
 */
package com.zenviro.trader.message;

import org.w3c.dom.Node;

public class City extends BMessage {
   public String Id = "-1";
   public String ProvinceId;
   public String Name = "";

   public City() {
   }

   public City(String id, String name) {
      this.Id = id;
      this.Name = name;
   }

   @Override
   public boolean setValue(Node item) {
      // Names match without regard to case, and unknown nodes are ignored. The method returns true
      // for every node.
      boolean ret = true;
      String nodeName = item.getNodeName();
      if(nodeName.equalsIgnoreCase("CityID")) {
         this.Id = MyDom.getString(item);
      } else if(nodeName.equalsIgnoreCase("CityName")) {
         this.Name = MyDom.getString(item);
      } else if(nodeName.equalsIgnoreCase("ProvinceID")) {
         this.ProvinceId = MyDom.getString(item);
      }

      return ret;
   }

   public String get_Id() {
      return this.Id;
   }

   public String get_Name() {
      return this.Name;
   }
}
