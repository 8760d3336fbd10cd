package com.teldalor.ts2ps.mpeg;

/**
 * Reads the aspect_ratio_information of the first video sequence header in a buffer.
 */
public class AspectRatioParser
{
	private static final String[] RATIOS={null,"1:1","4:3","16:9","2.21:1"};
	private String result;
	
	public void parse(byte[] data){
		result=null;
		for(int index=0;index+7<data.length;index++){
			if(PesUtil.readPacketCode(data, index)==0xb3){
				int code=(data[index+7]&0xFF)>>>4;
				if(code<RATIOS.length)
					result=RATIOS[code];
				return;
			}
		}
	}
	public String getResult() {
		return result;
	}
}
