package com.belsanex.cn.ganga.dongdong.config;

/** An item the game sells: its name holds the suffix ("60元宝" with "元宝"); price in fen, 0 for any. */
public class PayPoint {
    public String itemName;
    public int price;
    public String suffix;
}
