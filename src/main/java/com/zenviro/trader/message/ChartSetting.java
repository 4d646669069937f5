/*
 * Models chart indicator settings parsed from XML: a list of main indicators and a list of other
 * indicators, each with a selected position, plus a table of default parameters. The default table
 * is static and so shared by every ChartSetting. Indicator reads that table while parsing its
 * parameters, so a DefaultParameters node must be handled before the indicator lists for
 * parameters to inherit types and defaults. clearData empties the table together with both lists.
 * The inner Parameter, Indicator and ColorStyle classes are created through the enclosing
 * instance, and Indicator.getString combines them into a bracketed text array.
 */
package com.zenviro.trader.message;

import android.graphics.Color;

import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ChartSetting extends BMessage {
   public long versionCode;
   public final List<ChartSetting.Indicator> MainIndicators = new ArrayList<ChartSetting.Indicator>();
   public final List<ChartSetting.Indicator> OtherIndicators = new ArrayList<ChartSetting.Indicator>();
   /**
    * These are positions into MainIndicators and OtherIndicators. They are not range-checked when
    * set, so the getters below throw if a position lies outside the list, including when the list
    * is empty.
    */
   private int mainIndicatorPos = 0;
   private int otherIndicatorPos = 0;

   public int getMainIndicatorPos() {
      return this.mainIndicatorPos;
   }

   public void setMainIndicator(int mainIndicator) {
      this.mainIndicatorPos = mainIndicator;
   }

   public ChartSetting.Indicator getMainIndicator() {
      return MainIndicators.get(this.mainIndicatorPos);
   }

   public int getOtherIndicatorPos() {
      return this.otherIndicatorPos;
   }

   public void setOtherIndicator(int otherIndicator) {
      this.otherIndicatorPos = otherIndicator;
   }

   public ChartSetting.Indicator getOtherIndicator() {
      return OtherIndicators.get(this.otherIndicatorPos);
   }

   /**
    * Keyed by parameter Code. Only parseDefParameters fills it, and Indicator.parseParameters
    * reads it to complete parameters that arrive without a Type.
    */
   public static final Map<String, ChartSetting.Parameter> Default_Parameters_Maps = new HashMap<String, ChartSetting.Parameter>();

   @Override
   public boolean setValue(Node item) {
      boolean ret = true;
      String nodeName = item.getNodeName();
      // versionCode is read through parseInteger, so it holds an int-sized value although the
      // field is a long. Both indicator list nodes share one parser, and unknown nodes return
      // false.
      if(nodeName.equals("versionCode")) {
         this.versionCode = MyDom.parseInteger(item);
      } else if(!nodeName.equals("MainIndicators") && !nodeName.equals("OtherIndicators")) {
         if(nodeName.equals("DefaultParameters")) {
            this.parseDefParameters(item);
         } else {
            ret = false;
         }
      } else {
         this.parseParameters(item, nodeName);
      }

      return ret;
   }

   public void clearData() {
      Default_Parameters_Maps.clear();
      this.MainIndicators.clear();
      this.OtherIndicators.clear();
   }

   /**
    * Returns one name per indicator, in list order and in the requested language, so array index i
    * matches the position accepted by setMainIndicator or setOtherIndicator.
    */
   public String[] getIndicatorsName(boolean isMain, TraderEnums.LanguageType languageType) {
      String[] ret;
      if(isMain) {
         ret = new String[this.MainIndicators.size()];

         for(int i = 0; i < this.MainIndicators.size(); ++i) {
            ret[i] = this.MainIndicators.get(i).Name.getValue(languageType);
         }
      } else {
         ret = new String[this.OtherIndicators.size()];

         for(int i = 0; i < this.OtherIndicators.size(); ++i) {
            ret[i] = this.OtherIndicators.get(i).Name.getValue(languageType);
         }
      }

      return ret;
   }

   /**
    * Uses the same order as getIndicatorsName, but each entry comes from getFullName, which adds
    * the code in brackets for non-English languages.
    */
   public String[] getIndicatorsFullName(boolean isMain, TraderEnums.LanguageType languageType) {
      String[] ret;
      if(isMain) {
         ret = new String[this.MainIndicators.size()];

         for(int i = 0; i < this.MainIndicators.size(); ++i) {
            ret[i] = this.MainIndicators.get(i).getFullName(languageType);
         }
      } else {
         ret = new String[this.OtherIndicators.size()];

         for(int i = 0; i < this.OtherIndicators.size(); ++i) {
            ret[i] = this.OtherIndicators.get(i).getFullName(languageType);
         }
      }

      return ret;
   }

   private void parseParameters(Node item, String nodeName) {
      NodeList properties = item.getChildNodes();

      // Only children named Indicator are read, so text nodes and other elements are skipped.
      // Items are appended, so parsing the same list twice without clearData duplicates them.
      for(int i = 0; i < properties.getLength(); ++i) {
         Node child = properties.item(i);
         if(child.getNodeName().equals("Indicator")) {
            ChartSetting.Indicator add = new ChartSetting.Indicator();
            add.parserXml(child);
            if(nodeName.equals("MainIndicators")) {
               this.MainIndicators.add(add);
            } else {
               this.OtherIndicators.add(add);
            }
         }
      }

   }

   private void parseDefParameters(Node item) {
      NodeList properties = item.getChildNodes();

      for(int i = 0; i < properties.getLength(); ++i) {
         Node child = properties.item(i);
         if(child.getNodeName().equals("Param")) {
            ChartSetting.Parameter add = new ChartSetting.Parameter();
            add.parserXml(child);
            // Defaults without a Type are dropped, and a later Param with the same Code replaces
            // an earlier one.
            if(add.Type != null) {
               Default_Parameters_Maps.put(add.Code, add);
            }
         }
      }

   }

   public class Parameter extends BMessage {
      public String Code;
      public TraderEnums.ChartSettingType Type;
      public String Default = null;
      public LocaleText Name;
      public List<LocaleText> EnumTypes = null;
      private String inputValue = null;
      private int location = 0;

      /**
       * Derives inputValue from Default on first read. A Number parameter takes the Default text
       * as is. Any other type treats Default as an index into EnumTypes, so Default "1" with
       * entries A and B sets location to 1 and inputValue to B's eng text. A non-numeric Default
       * or a missing entry throws; the exception is printed and inputValue stays null.
       */
      private void Init() {
         try {
            if(this.inputValue == null) {
               if(this.Type == TraderEnums.ChartSettingType.Number) {
                  this.inputValue = this.Default;
               } else {
                  this.location = Integer.parseInt(this.Default);
                  this.setInputValue(this.location);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }

      public int getLocation() {
         return this.location;
      }

      /**
       * Init runs only while inputValue is null and can fail, so this can still return null, and a
       * failed Init is retried on each call.
       */
      public String getInputValue() {
         if(this.inputValue == null) {
            this.Init();
         }

         return this.inputValue;
      }

      public void setInputValue(String value) {
         this.inputValue = value;
      }

      /**
       * The index must lie within EnumTypes. The stored value is the entry's eng text, not the
       * text for the display language.
       */
      public void setInputValue(int location) {
         this.location = location;
         this.inputValue = this.EnumTypes.get(location).eng;
      }

      @Override
      public boolean setValue(Node item) {
         boolean ret = true;
         if(item.getNodeName().equals("Code")) {
            this.Code = MyDom.getString(item);
         } else if(item.getNodeName().equals("Type")) {
            this.Type = MyDom.parseEnumsType(item, TraderEnums.ChartSettingType.class);
         } else if(item.getNodeName().equals("Name")) {
            this.Name = new LocaleText();
            this.Name.parserXml(item);
         } else if(item.getNodeName().equals("EnumTypes")) {
            this.parseEnumTypes(item);
         } else if(item.getNodeName().equals("Default")) {
            this.Default = MyDom.getString(item);
         } else {
            ret = false;
         }

         return ret;
      }

      @Override
      public void parserXml(Node node) {
         super.parserXml(node);
      }

      private void parseEnumTypes(Node item) {
         // Each call starts a fresh list. Only children named Name become entries, in document
         // order, so entry positions match the indices held in location.
         this.EnumTypes = new ArrayList<LocaleText>();
         NodeList properties = item.getChildNodes();

         for(int i = 0; i < properties.getLength(); ++i) {
            Node child = properties.item(i);
            if(child.getNodeName().equals("Name")) {
               LocaleText e = new LocaleText();
               e.parserXml(child);
               this.EnumTypes.add(e);
            }
         }

      }

      public String[] getEnumTypes(TraderEnums.LanguageType languageType) {
         String[] ret = null;
         if(this.EnumTypes != null) {
            ret = new String[this.EnumTypes.size()];

            for(int i = 0; i < this.EnumTypes.size(); ++i) {
               ret[i] = this.EnumTypes.get(i).getValue(languageType);
            }
         }

         return ret;
      }

      @Override
      public ChartSetting.Parameter clone() {
         // The copy is created through the outer ChartSetting, so it belongs to the same instance.
         // The EnumTypes list is new, but its LocaleText entries and Name are shared with the
         // source, and the cached inputValue and location carry over.
         ChartSetting.Parameter cloneParm = ChartSetting.this.new Parameter();
         cloneParm.Code = this.Code;
         cloneParm.Type = this.Type;
         cloneParm.Default = this.Default;
         cloneParm.Name = this.Name;
         if(this.EnumTypes != null) {
            cloneParm.EnumTypes = new ArrayList<LocaleText>();

            for(int i = 0; i < this.EnumTypes.size(); ++i) {
               cloneParm.EnumTypes.add(this.EnumTypes.get(i));
            }
         }

         cloneParm.inputValue = this.inputValue;
         cloneParm.location = this.location;
         return cloneParm;
      }

      public Parameter() {
      }
   }

   public class Indicator extends BMessage {
      public String Code;
      public LocaleText Name;
      public final List<ChartSetting.Parameter> Parameters = new ArrayList<ChartSetting.Parameter>();
      public ChartSetting.ColorStyle Style = null;

      @Override
      public boolean setValue(Node item) {
         boolean ret = true;
         if(item.getNodeName().equals("Code")) {
            this.Code = MyDom.getString(item);
         } else if(item.getNodeName().equals("Parameters")) {
            this.parseParameters(item);
         } else if(item.getNodeName().equals("Name")) {
            this.Name = new LocaleText();
            this.Name.parserXml(item);
         } else if(item.getNodeName().equals("ColorStyle")) {
            this.Style = ChartSetting.this.new ColorStyle();
            this.Style.parserXml(item);
         } else {
            ret = false;
         }

         return ret;
      }

      private void parseParameters(Node item) {
         NodeList properties = item.getChildNodes();

         for(int i = 0; i < properties.getLength(); ++i) {
            Node child = properties.item(i);
            if(child.getNodeName().equals("Param")) {
               // A Param without a Type is replaced by a clone of the default with the same Code,
               // keeping its own Default if it has one. For example, a Param "N" with Default
               // "20", matched to a default "N" of type Number with Default "14", ends as a Number
               // with Default "20". Parameters that still have no Type because no default matched
               // are dropped.
               ChartSetting.Parameter parm = ChartSetting.this.new Parameter();
               parm.parserXml(child);
               if(parm.Type == null) {
                  ChartSetting.Parameter p = ChartSetting.Default_Parameters_Maps.get(parm.Code);
                  if(p != null) {
                     ChartSetting.Parameter pDefaultClone = p.clone();
                     if(parm.Default != null) {
                        pDefaultClone.Default = parm.Default;
                     }

                     parm = pDefaultClone;
                  }
               }

               if(parm.Type != null) {
                  this.Parameters.add(parm);
               }
            }
         }

      }

      public String getName(TraderEnums.LanguageType languageType) {
         return this.Name.getValue(languageType);
      }

      public String getFullName(TraderEnums.LanguageType languageType) {
         // Non-English languages get "Name(Code)", such as "Average(MA)"; English returns the name
         // alone.
         return languageType != TraderEnums.LanguageType.ENG?String.format("%1$s(%2$s)", this.getName(languageType), this.Code):this.getName(languageType);
      }

      public String getString(TraderEnums.LanguageType languageType) {
         // Builds text of the form [['code','name'],styles,[values]]. For code MA, name "Avg", no
         // style and input values 5 and 10 it yields [['MA','Avg'],[],[5,10]]. Input values are
         // not quoted and are computed lazily through getInputValue.
         String ret = "[['" + this.Code + "','" + this.Name.getValue(languageType) + "'],";
         ret = ret + (this.Style != null?this.Style.getString():"[]");
         if(this.Parameters.size() > 0) {
            ret = ret + ",[" + this.Parameters.get(0).getInputValue();
         } else {
            ret = ret + ",[";
         }

         for(int i = 1; i < this.Parameters.size(); ++i) {
            ret = ret + "," + this.Parameters.get(i).getInputValue();
         }

         ret = ret + "]]";
         return ret;
      }

      @Override
      public String toString() {
         return this.getString(TraderEnums.LanguageType.ENG);
      }

      public Indicator() {
      }
   }

   public class ColorStyle extends BMessage {
      public String Code;
      public int Count;
      /**
       * Starts as red, green, blue and grey. parseColorSets overwrites entries in order, and any
       * slot not given in the XML keeps its default.
       */
      public final int[] ColorSets = new int[]{Color.rgb(255, 0, 0), Color.rgb(0, 255, 0), Color.rgb(0, 0, 255), Color.rgb(128, 128, 128)};

      @Override
      public boolean setValue(Node item) {
         boolean ret = true;
         if(item.getNodeName().equals("Code")) {
            this.Code = MyDom.getString(item);
         } else if(item.getNodeName().equals("Count")) {
            this.Count = MyDom.parseInteger(item);
         } else if(item.getNodeName().equals("ColorSets")) {
            this.parseColorSets(item);
         } else {
            ret = false;
         }

         return ret;
      }

      public String getString() {
         // The first color is always written, then colors 1 up to Count minus one, each quoted and
         // comma-separated. Count 0 or 1 therefore yields a single color, and Count 3 yields
         // three.
         String ret = "['" + TraderFunc.Color2String(this.ColorSets[0]);

         for(int i = 1; i < this.Count; ++i) {
            ret = ret + "','" + TraderFunc.Color2String(this.ColorSets[i]);
         }

         ret = ret + "']";
         return ret;
      }

      // Colors are given as a '|'-separated list; at most four are read.
      private void parseColorSets(Node item) {
         // For "#FF0000|#00FF00" the first pass parses "#FF0000" and keeps the rest. The second
         // pass finds no '|', parses "#00FF00" and stops because the end was reached. Each piece
         // goes through Color.parseColor, so it must be a hex value such as #RRGGBB or a color
         // name that parseColor knows; otherwise parseColor throws.
         String value = MyDom.getString(item);

         for(int index = 0; index < 4; ++index) {
            int end = value.length();
            if(value.indexOf("|") > 0) {
               end = value.indexOf("|");
            }

            this.ColorSets[index] = Color.parseColor(value.substring(0, end));
            if(end + 1 >= value.length()) {
               break;
            }

            value = value.substring(end + 1);
         }
      }

      public ColorStyle() {
      }
   }
}
