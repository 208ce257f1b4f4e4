/*
 * Maps each Product constant to its display name through an EnumMap built once when the class
 * loads. Every constant has an entry.
 */
package com.selvirex.wi_fish.model;

import java.util.EnumMap;

public class ProductNames {
	private static final EnumMap<Product,String> names=buildNames();
	
	public static String getName(Product p){
		return names.get(p);
	}
	private static EnumMap<Product,String> buildNames(){
		EnumMap<Product, String> names= new EnumMap<Product, String>(Product.class);
		names.put(Product.None,"None");
		names.put(Product.Dragonfly4, "Dragonfly4 Pro");
		names.put(Product.Dragonfly5, "Dragonfly5 Pro");
		names.put(Product.WiFish,"Wi-Fish dv");
		return names;
	}
	

}
