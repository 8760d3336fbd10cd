package com.teldalor.ts2ps.mpeg;

/**
 * Helpers over an MPEG-2 PES packet that starts at data[offset]: 00 00 01, stream id,
 * PES_packet_length, two flag bytes, PES_header_data_length, the header data, the payload.
 */
public class PesUtil
{
	/**
	 * The byte after a 00 00 01 prefix at offset. Otherwise minus the number of bytes to step on
	 * before a prefix can start.
	 */
	public static int readPacketCode(byte[] data,int offset){
		if(offset+3>=data.length)
			return -1;
		if(data[offset+2]!=0&&data[offset+2]!=1)
			return -3;
		if(data[offset]!=0||data[offset+1]!=0||data[offset+2]!=1)
			return -1;
		return data[offset+3]&0xFF;
	}
	public static int getPacketLength(byte[] data,int offset){
		return ((data[offset+4]&0xFF)<<8)|(data[offset+5]&0xFF);
	}
	public static void setPacketLength(byte[] data,int offset,int length){
		data[offset+4]=(byte)(length>>>8);
		data[offset+5]=(byte)length;
	}
	public static int getHeaderDataLength(byte[] data,int offset){
		return data[offset+8]&0xFF;
	}
	public static void writeStreamId(byte[] data,int offset,int number){
		data[offset+3]=(byte)number;
	}
	// PTS_DTS_flags
	public static int parseFlags(byte[] data,int offset){
		return (data[offset+7]&0xFF)>>>6;
	}
	public static int getStartCode(byte[] data,int index){
		return data[index+3]&0xFF;
	}
	public static boolean isKeyFrame(byte[] data,int offset){
		return isValidFrame(data, offset, 3);
	}
	/**
	 * Whether the payload holds the start of a frame: a sequence header for video (3), the sync
	 * word 0xFFF for MPEG audio (2), 0x0B77 for AC3 (0 and 6).
	 */
	public static boolean isValidFrame(byte[] data,int offset,int type){
		int end=offset+6+getPacketLength(data, offset);
		for(int index=offset+9+getHeaderDataLength(data, offset);index+1<end;index++){
			int word=((data[index]&0xFF)<<8)|(data[index+1]&0xFF);
			if(type==3&&index+3<end&&readPacketCode(data, index)==0xb3)
				return true;
			if(type==2&&(word&0xFFF0)==0xFFF0)
				return true;
			if((type==0||type==6)&&word==0x0b77)
				return true;
		}
		return false;
	}
	// the 33-bit timestamp in PTS layout at pos, in 90 kHz ticks
	public static long readTimestamp(byte[] data,int pos,boolean pts){
		return ((long)(data[pos]&0x0E)<<29)|((data[pos+1]&0xFF)<<22)|((data[pos+2]&0xFE)<<14)
				|((data[pos+3]&0xFF)<<7)|((data[pos+4]&0xFE)>>>1);
	}
	// the sub-stream header of private stream 1: number, frame count, first access unit pointer
	public static void writeSubstreamHeader(byte[] header,int offset,int frames,boolean flag,int number){
		header[offset]=(byte)number;
		header[offset+1]=(byte)frames;
		header[offset+2]=0;
		header[offset+3]=1;
	}
	public static void fillSubstreamHeader(byte[] data,int offset,int pesOffset,int headerDataLength,int number){
		writeSubstreamHeader(data, offset+pesOffset+headerDataLength, 1, false, number);
	}
}
