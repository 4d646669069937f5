/*
 * Holds one province read from XML: its id, name, country id and a list of cities, with lookups of
 * city names and replacement of a city by matching id.
 */
package com.zenviro.trader.message;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Province extends BMessage {
	@Override
	public boolean setValue(Node item) {
		boolean ret=true;
		String nodeName = item.getNodeName();
		if(nodeName.equalsIgnoreCase("ProvinceID"))
			Id=MyDom.getString(item);
		else if(nodeName.equalsIgnoreCase("ProvinceName"))
			Name=MyDom.getString(item);
		else if(nodeName.equalsIgnoreCase("CountryID"))
			CountryId=MyDom.getString(item);
		else if(nodeName.equals("Cities"))
			setProvinceLisByXmlNode(item, "City");
		
		return ret;
	}
	    /**
	     * Adds one new City for every City node under each Add child, filled from that node's
	     * children through setValue.
	     */
	    public void setProvinceLisByXmlNode( Node item,String name) {
			NodeList properties = item.getChildNodes();
			for (int i = 0; i < properties.getLength(); i++) {
				Node node = properties.item(i);
				if(node.getNodeName().equals("Add")){
					Node item2 = node;
					NodeList properties2 = item2.getChildNodes();
					for (int j = 0; j < properties2.getLength(); j++) {
						Node node2 = properties2.item(j);
						if(node2.getNodeName().equals("City")){
							City city=new City();
							NodeList properties3 = node2.getChildNodes();
							for (int k = 0; k < properties3.getLength(); k++) {
								city.setValue(properties3.item(k));
							}
							// Appends without the id check that addCity performs, so repeated City
							// nodes become separate entries.
							Cities.add(city);
						}
						
					}
				}
			}
		}

	public Province(){
		// "-1" marks a province with no id set.
		Id="-1";
	}
	public Province(String id, String name) {
		super();
		Id = id;
		Name = name;
		Cities=new ArrayList<City>();
	}

	public String Id;
	public String Name;
	public String CountryId;
	public ArrayList<City> Cities=new ArrayList<City>(); 

	public String get_Id() {
		return Id;
	}
	public String get_Name() {
		return Name;
	}

	public ArrayList<City> get_Cities() {
		return Cities;
	}
	
	public String[] getCityNames(){
		String[] ret=new String[Cities.size()];
		for (int i = 0; i < Cities.size(); i++) {
			ret[i]=Cities.get(i).Name;
		}
		// An empty list yields one empty string instead of an empty array.
		if(ret.length==0)
			ret=new String[]{""};
		return ret;
	}
	
	/**
	 * A city whose get_Id equals an existing one replaces it at the same index; otherwise it is
	 * appended.
	 */
	public void addCity(City city){
		for (int i = 0; i < Cities.size(); i++) {
			if(Cities.get(i).get_Id().equals(city.get_Id())){
				Cities.set(i, city);
				return;
			}
		}
		Cities.add(city);
	}
}
