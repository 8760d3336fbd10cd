/*
 * Converts PES packets taken from a transport stream into an MPEG program stream, writing a pack
 * header before each accepted packet and reserving 144 bytes at the start of each file for finish
 * to patch. writePacket filters packets by type and stream id, records each new stream id in
 * streamIdList, advances scrTicks and writes header plus payload through writeBytes. writeBytes
 * sends bytes either to output or, when splitting is enabled, to a SplitWriter. open must be
 * called before writing; finish writes the end code, closes the stream, reopens the file by
 * outputPath, fills in the system header and one 3-byte entry per recorded stream, then resets
 * per-file state so a new file can follow.
 */
package com.teldalor.ts2ps.mpeg;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

public class MpegPsWriter
{
	/**
	 * Working pack header whose bytes 4..8 writeScrField rewrites before every packet;
	 * savedPackHeader keeps the initial bytes, goes at offset 0 of each file and restores
	 * packHeader in finish.
	 */
	private byte[] packHeader;
	private byte[] savedPackHeader;
	private byte[] programEndCode;
	
	private byte[] substreamHeader;
	private byte[][] streamHeaders;
	private byte[] filler;
	/**
	 * Next id handed out in finish to recorded ids in the 0xE0..0xEF range (index 0) and the
	 * 0xC0..0xDF range (index 1), so such streams get consecutive ids in the header entries.
	 */
	private byte[] streamIdCounters;
	/**
	 * Index 0 counts entries for ids 0x80..0x8F and 0xC0..0xDF, index 1 for ids 0xE0..0xEF; finish
	 * writes them into systemHeader bytes 9 and 10.
	 */
	private int[] streamCounts;
	private byte[] systemHeader;
	private byte[] defaultSystemHeader;
	
	boolean videoStarted;
	boolean videoEnabled;
	boolean audioEnabled;
	boolean needsHeader;
	
	boolean waitForVideo;
	
	private long scrTicks;
	private long ptsDelay;
	ArrayList streamIdList;
	
	OutputStream output;
	private int writePosition;
	private SplitWriter splitWriter;
	private String outputPath;
	private boolean splitEnabled;
	private boolean finalized;
	
	
	public MpegPsWriter()
	{
		packHeader=new byte[14];
		packHeader[2]=1;
		packHeader[3]=(byte)0xba;
		packHeader[4]=71;
		packHeader[5]=13;
		packHeader[6]=116;
		packHeader[7]=(byte)0x9d;
		packHeader[8]=20;
		packHeader[9]=1;
		packHeader[11]=(byte)0xea;
		packHeader[12]=99;
		packHeader[13]=(byte)0xf8;
		savedPackHeader=new byte[14];
		savedPackHeader[2]=1;
		savedPackHeader[3]=(byte)0xba;
		savedPackHeader[4]=71;
		savedPackHeader[5]=13;
		savedPackHeader[6]=116;
		savedPackHeader[7]=(byte)0x9d;
		savedPackHeader[8]=20;
		savedPackHeader[9]=1;
		savedPackHeader[11]=(byte)0xea;
		savedPackHeader[12]=99;
		savedPackHeader[13]=(byte)248;
		programEndCode=new byte[4];
		programEndCode[2]=1;
		programEndCode[3]=(byte)185;
		
		substreamHeader=new byte[4];
		substreamHeader[0]=(byte)0x80;
		substreamHeader[1]=1;
		substreamHeader[3]=1;
		
		streamHeaders=new byte[][]{
				{(byte)224,(byte)224,(byte)224},
				{(byte)189,(byte)192,32},
				{(byte)192,(byte)192,32}
				};
		filler=new byte[2324];
		streamIdCounters=new byte[]{(byte)0xe0,(byte)0xc0};
		streamCounts=new int[2];
		
		systemHeader=new byte[12];
		systemHeader[2]=1;
		systemHeader[3]=(byte)0xbb;
		systemHeader[5]=12;
		systemHeader[6]=(byte)128;
		systemHeader[7]=(byte)0x9c;
		systemHeader[8]=65;
		systemHeader[9]=4;
		systemHeader[10]=0x21;
		systemHeader[11]=0x7f;
		defaultSystemHeader=new byte[12];
		defaultSystemHeader[2]=1;
		defaultSystemHeader[3]=(byte)0xbb;
		defaultSystemHeader[5]=12;
		defaultSystemHeader[6]=(byte)128;
		defaultSystemHeader[7]=(byte)0x9c;
		defaultSystemHeader[8]=65;
		defaultSystemHeader[9]=4;
		defaultSystemHeader[10]=0x21;
		defaultSystemHeader[11]=0x7f;
		videoStarted=false;
		videoEnabled=true;
		audioEnabled=true;
		needsHeader=true;

		waitForVideo=true;
		scrTicks=0;
		ptsDelay=65000L;
		streamIdList=new ArrayList();
		
		// Header entries start at 0x1a (26), right after the 14-byte pack header and the 12-byte
		// system header that finish writes at 0x0E.
		writePosition=0x1a;
	}
	/**
	 * Packets are dropped for an unlisted type, a zero stream id, a negative code or a header
	 * past the end of data. I/O errors are printed, not thrown.
	 */
	public void writePacket(byte[] data, int offset,TsPacketInfo info){
		try{
		int type=info.getType();
		int kind=info.getKind();
		int streamId=info.getStreamId();
			int id=PesUtil.readPacketCode(data, offset);
			if(id<0)
				return;
			
			int pesOffset=9;
			
			int pesLength=PesUtil.getPacketLength(data, offset);
			int totalLength=pesLength+(pesOffset-3);
			// Drops a packet whose declared length (pesLength plus 6 header bytes) runs past the
			// array.
			if(totalLength+offset>data.length)
				return;
			int headerDataLength=PesUtil.getHeaderDataLength(data, offset);
			
			boolean isKeyFrame=PesUtil.isKeyFrame(data, offset);
			PesUtil.parseFlags(data, offset);
			// Types 0 and 6 need audio enabled; type 2 also gets its stream id rewritten; type 3
			// passes only with video enabled and stream id 0xE0; every other type is dropped.
			switch(type){
			case 0:
			case 6:
				if(!audioEnabled)
					return;
				break;
			case 2:
				if(!audioEnabled)
					return;
				PesUtil.writeStreamId(data, offset, streamId);
				break;
			case 3:
				if(videoEnabled&&(streamId&0xFF)==0xe0){
					PesUtil.writeStreamId(data, offset, streamId);
					break;
				}else
					return;
			default:
					return;
			}
			
			if(streamId==0)
				return;
			int streamIndex=0;
			for(;streamIndex<streamIdList.size();streamIndex++){
				if(streamId==(Integer.parseInt(streamIdList.get(streamIndex).toString())&0xFF))
					break;
			}
			// For an id not yet listed: while waitForVideo holds and no type 3 packet has started
			// video, other new streams are dropped, and a stream is recorded only once
			// PesUtil.isValidFrame accepts one of its packets.
			if(streamIndex==streamIdList.size()){
				if(type!=3&&!videoStarted&&waitForVideo)
					return;
				if(!PesUtil.isValidFrame(data, offset,type))
					return;
				pesLength=PesUtil.getPacketLength(data, offset);
				totalLength=pesLength+(pesOffset-3);
				// Ids are stored as strings. Ids below 0xE0 get 256 added so that, when finish
				// sorts them as strings, video ids 224..255 come before all others (256..479);
				// &0xFF recovers the id.
				streamIdList.add(String.valueOf(streamId>0xDF?streamId:streamId+256));
			}
			// The first accepted packet is preceded by the 144-byte empty pack that finish later
			// overwrites with the system header and stream entries.
			if(needsHeader){
				writeEmptyPack();
				needsHeader=false;
			}		
			if(type!=0&&type!=6){
				if(!videoStarted&&type==3)
					videoStarted=true;
					boolean inserted=false;				
				// The payload is scanned for a start code, stepping 4 bytes or the magnitude of a
				// negative code from readPacketCode; searchEnd stops 6 bytes short of the packet
				// end so data[index+5] stays inside it.
				if(type==3&&isKeyFrame){
						int searchStart=pesOffset+headerDataLength+offset;
						int searchEnd=totalLength-6+offset;
						for(int index=searchStart;index<searchEnd;index+=(id<0?-id:4)){
							id=PesUtil.readPacketCode(data, index);
							if(id>=0&&PesUtil.getStartCode(data, index)==0){
								// Only values 1 or 2 take the packet's own timestamp, moved back
								// by ptsDelay. Anything else stops the search and falls back
								// to the byte-based advance.
								int pictureType=(data[index+5]>>>3)&0x07;
								if(pictureType!=1&&pictureType!=2)
									break;
								scrTicks=PesUtil.readTimestamp(data, pesOffset+offset, true);
								advanceTime(-ptsDelay);
								writeScrField(packHeader);
								if(savedPackHeader[2]==0)
										System.arraycopy(packHeader, 0, savedPackHeader, 0, packHeader.length);				
								writeAll(packHeader);
								inserted=true;
								break;
							}
						}
				}
				// Without a usable key frame timestamp the clock advances by the packet's byte
				// length instead.
				if(!inserted){
					advanceByBytes(totalLength);
					writeScrField(packHeader);
					writeAll(packHeader);
				}
				writeBytes(data, offset, totalLength);
			}else{
				// Kind 3 packets get their substream header filled in place and keep their length;
				// other type 0 and 6 packets take the inserted 4-byte header below.
				if(kind==3){
					PesUtil.fillSubstreamHeader(data, offset, pesOffset, headerDataLength,streamId);
					advanceByBytes(totalLength);
					writeScrField(packHeader);
					writeAll(packHeader);
					writeBytes(data, offset, totalLength);
				}else{
					// Four bytes from substreamHeader go in after the first payloadStart bytes, so
					// both lengths grow by 4. The three writes below add up to totalLength.
					totalLength+=4;
					pesLength+=4;
					int payloadStart=pesOffset+headerDataLength;
					PesUtil.setPacketLength(data, offset, pesLength);
					PesUtil.writeSubstreamHeader(substreamHeader, 0,1, false, streamId);
					advanceByBytes(totalLength);							
					writeScrField(packHeader);
					writeAll(packHeader);
					writeBytes(data, offset, payloadStart);
					writeBytes(substreamHeader, 0, substreamHeader.length);
					writeBytes(data, payloadStart+offset, totalLength-payloadStart-substreamHeader.length);
				}
			}
		}catch(IOException ex){
			ex.printStackTrace();
		}
	}
	

	/**
	 * Writes 14 + 130 = 144 bytes; finish ends its padding packet at exactly byte 144, so the
	 * patched region fits this space for any number of streams.
	 */
	public void writeEmptyPack() throws IOException{
		writeAll(savedPackHeader);				
		writeAll(new byte[130]);
	}
	
		/**
		 * For example a 2048-byte packet adds 2048*8/150 = 109 ticks, integer division dropping
		 * the remainder.
		 */
		private void advanceByBytes(int length) {
				scrTicks+=length*8/150;
	}
	private void advanceTime(long increment){
			scrTicks+=increment;
	}
	
	// packs the system clock reference into bytes 4..8 of a pack header
	private void writeScrField(byte[] header){
				// header[4] takes bits 32..30 into bits 5..3 and bits 29..28 into bits 1..0 with
				// marker bits 0x44; header[5] holds bits 27..20, header[6] bits 19..15 and 14..13
				// around a 0x04 marker, header[7] bits 12..5, header[8] bits 4..0 above a 0x04
				// marker.
				header[4]=(byte)(0x44|(3&(scrTicks>>>28))|(0x38&(scrTicks>>>27)));
		header[5]=(byte)(0xFF&(scrTicks>>>20));
		header[6]=(byte)(0x04|(3&(scrTicks>>>13))|(0xF8&(scrTicks>>>12)));
		header[7]=(byte)(0xFF&(scrTicks>>>5));
		header[8]=(byte)(((0x1F&scrTicks)<<3)|0x04);
	}
	public void writeAll(byte[] bytes) throws IOException{
		writeBytes(bytes,0,bytes.length);
	}
	public void writeBytes(byte[] bytes,int start,int len) throws IOException{
		// While a SplitWriter exists and splitting is enabled, every byte goes through it so it
		// can switch files.
		if(splitWriter!=null&&getSplitEnabled())
			splitWriter.write(bytes,start,len);
		else
			getOutput().write(bytes, start, len);		
	}
	public OutputStream getOutput() {
		return output;
	}
	public void open(OutputStream output,String outputPath) {
		this.output=output;
		this.outputPath=outputPath;
		// A SplitWriter is made only for a stream whose exact class is FileOutputStream, and only
		// once; when SplitWriter reopens a later file through this method the existing one is
		// kept.
		if(output.getClass()==FileOutputStream.class&&splitWriter==null)
			splitWriter=new SplitWriter(outputPath,this,output);
		finalized=false;
	}
	public void finish(){
		if(finalized)
			return;
		finalized=true;
		try{
		// The end code goes straight to output, bypassing the SplitWriter, and the stream is
		// closed before the file is reopened by path.
		getOutput().write(programEndCode);
		getOutput().flush();
		getOutput().close();
		
		// rewrite the leading headers with the streams seen in this file
		RandomAccessFile stream=new RandomAccessFile(outputPath, "rw");
		
		if(savedPackHeader[2]==1){
			stream.seek(0);
			stream.write(savedPackHeader);
		}
		stream.seek(writePosition);
		
		Object[] ids=streamIdList.toArray();
		Arrays.sort(ids);
		for(int index=0;index<ids.length;index++){
				int streamId=Integer.parseInt(ids[index].toString())&0xFF;
				// Each sorted id yields one 3-byte entry: 0xE0..0xEF takes the next id from
				// streamIdCounters[0], 0x80..0x8F writes streamHeaders[1] as is, 0xC0..0xDF takes
				// streamIdCounters[1]; other ids write nothing.
				if((0xF0&streamId)==0xE0){
					streamHeaders[0][0]=streamIdCounters[0]++;
					stream.write(streamHeaders[0]);
					writePosition+=3;
					streamCounts[1]++;
				}else if((0xF0&streamId)==0x80){
					stream.write(streamHeaders[1]);
					writePosition+=3;
					streamCounts[0]++;
				}else if((0xE0&streamId)==0xC0){
					streamHeaders[2][0]=streamIdCounters[1]++;
					stream.write(streamHeaders[2]);
					writePosition+=3;
					streamCounts[0]++;
				}
		}
		// A padding packet fills from writePosition to byte 144: with two entries writePosition is
		// 32, so its length field is 106 and 32+6+106 = 144.
		stream.writeInt(0x000001be);
		stream.writeShort(138-writePosition);
		stream.write(filler,0,138-writePosition);
		
		// For example, two streams give 12.
		int streamCount=6+3*(streamCounts[0]+streamCounts[1]);
		systemHeader[4]=(byte)(0xFF&(streamCount>>>8));
		systemHeader[5]=(byte)(0xFF&streamCount);
		
		// Byte 9 gets four times streamCounts[0]; byte 10 keeps 0x20 above the low five bits of
		// streamCounts[1].
		systemHeader[9]=(byte)(4*streamCounts[0]);	
		systemHeader[10]=(byte)(0x20|(0x1F&streamCounts[1]));
		stream.seek(0x0E);
		stream.write(systemHeader);
		stream.close();
		
		// Per-file state is reset for the next split file.
		System.arraycopy(savedPackHeader, 0, packHeader, 0, packHeader.length);
		System.arraycopy(defaultSystemHeader, 0, systemHeader, 0, defaultSystemHeader.length);	
		writePosition=0x1a;
		streamCounts=new int[2];
		streamIdCounters=new byte[]{(byte)0xe0,(byte)0xc0};
		streamIdList.clear();
		
		}catch(IOException ex){
			ex.printStackTrace();
		}
	}
	public void setSplitEnabled(boolean b) {
		splitEnabled=b;
	}
	public boolean getSplitEnabled() {
		return splitEnabled;
	}
}
