package com.alvafen.app.ble.gateway.csr;

public class MACAddressSanitizer {

	/**
	 * Sanitizes an UUID of a device whose characters from index 24 on hold the MAC address: the colons are removed and the bytes reordered
	 * @param UUID
	 * @return
	 */
	public static String sanitizeAddressFromUUID(String UUID) throws InvalidMACAddressException{
		// Any failure here is reported as InvalidMACAddressException, including a null UUID or one
		// shorter than 24 characters.
		try{
			String subAddress = UUID.substring(24);
			subAddress = subAddress.replaceAll(":", "");
			// Only the length is checked, not whether the characters are hex digits.
			if(subAddress.length() != 12) throw new Exception();
			return changePositions(subAddress);

		}catch (Exception ex){
			throw new InvalidMACAddressException("Invalid MAC Address");
		}
	}
	
	
	/**
	 * Sanitizes an address that matches the pattern "XX:XX:XX:XX:XX:XX": the colons are removed and the bytes reordered
	 * @param address
	 * @return
	 */
	public static String sanitizeAddressFromAnotherAddress(String address) throws InvalidMACAddressException{
		try{
			String localAddress = address;
			localAddress = localAddress.replaceAll(":", "");
			// Colons are optional: both "AABBCCDDEEFF" and "AA:BB:CC:DD:EE:FF" pass.
			if(localAddress.length() != 12) throw new Exception();
			return changePositions(localAddress);
		}catch (Exception ex){
			throw new InvalidMACAddressException("Invalid MAC Address");
		}
	}
	
	
	/**
	 * Changes the order of the characters in the mac address: byte#5 byte#6 byte#3 byte#4 byte#1 byte#2
	 * @param address
	 * @return
	 */
	private static String changePositions(String address){
		// Swaps the three 4-character groups and keeps each group's inner order, so "AABBCCDDEEFF"
		// becomes "EEFFCCDDAABB".
		StringBuffer stringBuffer = new StringBuffer();
		String firstByte = address.substring(8,12); //Actually it is byte 5 and 6
		String secondByte = address.substring(4,8); //Actually it is byte 3 and 4
		String thirdByte = address.substring(0,4); //Actually it is byte 1 and 2
		stringBuffer.append(firstByte).append(secondByte).append(thirdByte);
		return stringBuffer.toString();
	}


	/**
	 * Restores the original colon separated format of an address reordered by changePositions
	 * @param address
	 * @return
	 */
	public static String changeOriginalFormat(String address){
		// Inverse of changePositions: "EEFFCCDDAABB" gives "AA:BB:CC:DD:EE:FF". Input shorter than
		// 12 characters returns an empty string, and characters past 12 are ignored.
		if (address.isEmpty() == false){
			try {
				StringBuffer stringBuffer = new StringBuffer();
				String firstByte = address.substring(8,10);
				String secondByte = address.substring(10, 12);
				String thirdByte = address.substring(4,6);
				String fourthByte = address.substring(6, 8);
				String fifthByte = address.substring(0, 2);
				String sixthByte = address.substring(2, 4);
				stringBuffer.append(firstByte).append(":");
				stringBuffer.append(secondByte).append(":");
				stringBuffer.append(thirdByte).append(":");
				stringBuffer.append(fourthByte).append(":");
				stringBuffer.append(fifthByte).append(":");
				stringBuffer.append(sixthByte);
				return stringBuffer.toString();
			}catch (Exception ex){
				return "";
			}
		}
		return "";
	}
	
}
