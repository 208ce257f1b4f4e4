/*
 * Product kinds the app tells apart; None stands for no product.
 */
package com.selvirex.wi_fish.model;

public enum Product {None,Dragonfly4,Dragonfly5,WiFish}
