/*
 * Parses message id 1 into the sounder's type code, serial number, firmware version and name, and
 * maps the type code to a product and a display name. The object registers itself with
 * MessageDispatcher when it is constructed. The pending count is 1 until a message is handled,
 * then 0 until reset.
 */
package com.selvirex.wi_fish.messages;

import com.selvirex.wi_fish.net.ByteUtils;
import com.selvirex.wi_fish.model.MessageDispatcher;
import com.selvirex.wi_fish.model.MessageHandler;
import com.selvirex.wi_fish.model.Product;
import com.selvirex.wi_fish.model.ProductNames;

public class DeviceInfo implements MessageHandler {

	
	private int receivedCount = 0;
	
	private String serialNumber;
	
	private String deviceName;

	private int deviceType;
	
	private int firmwareVersion;
	
	public DeviceInfo() {
		MessageDispatcher.register(this);
	}

	@Override
	public int getMessageId() {
		return 1;
	}

	@Override
	public boolean handle(byte[] message) {
		// Fixed offsets: type at 4, serial at 8, firmware at 12, and the name in the 32 bytes from
		// 20, so the message needs at least 52 bytes. Every such message is accepted.
		deviceType = ByteUtils.readIntAt(message, 4);
		firmwareVersion = ByteUtils.readIntAt(message, 12);
    	// Hex without leading zeros, so 255 gives "ff".
    	serialNumber = Integer.toHexString(ByteUtils.readIntAt(message, 8));
    	// Decoded with the platform default charset; trim strips padding from both ends.
    	deviceName = new String(message, 20, 32).trim();
		receivedCount++;
		return true;
	}

	@Override
	public int getPendingCount() {
		return (receivedCount > 0) ? 0 : 1;
	}

	@Override
	public boolean hasPending() {
		return getPendingCount() > 0;
	}

	@Override
	public void reset() {
		receivedCount = 0;
	}

	
	public Product getSounderType() {
		Product result = Product.None;
		// Codes other than 67, 66 and 63 give None.
		if (deviceType == 67) {
			result = Product.Dragonfly4;
		} else if (deviceType == 66) {
			result = Product.Dragonfly5;
		} else if (deviceType == 63) {
			result = Product.WiFish;
		}
		return result;
	}
	
	
	public String getSounderName() {
		String result = ProductNames.getName(Product.None);
		if (deviceType == 67) {
			result = ProductNames.getName(Product.Dragonfly4);
		} else if (deviceType == 66) {
			result = ProductNames.getName(Product.Dragonfly5);
		} else if (deviceType == 63) {
			result = ProductNames.getName(Product.WiFish);
		}
		return result;
	}

}
