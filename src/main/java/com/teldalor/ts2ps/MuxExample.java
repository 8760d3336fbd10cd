package com.teldalor.ts2ps;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.teldalor.ts2ps.mpeg.MpegPsWriter;
import com.teldalor.ts2ps.mpeg.PesUtil;
import com.teldalor.ts2ps.mpeg.TsPacketInfo;

/**
 * Does the demuxer's part: hands the whole PES packets of a file, one after another, to
 * MpegPsWriter. Usage: MuxExample <input.pes> <output.mpg> [split]
 */
public class MuxExample
{
	public static void main(String[] args) throws IOException{
		if(args.length<2){
			System.err.println("usage: MuxExample <input.pes> <output.mpg> [split]");
			System.exit(1);
		}
		byte[] data=Files.readAllBytes(Paths.get(args[0]));
		MpegPsWriter writer=new MpegPsWriter();
		if(args.length>2&&args[2].equals("split"))
			writer.setSplitEnabled(true);
		writer.open(new FileOutputStream(args[1]), args[1]);
		int offset=0;
		int id;
		while(offset+6<=data.length&&(id=PesUtil.readPacketCode(data, offset))>=0){
			// read before writePacket, which may rewrite the length
			int next=offset+6+PesUtil.getPacketLength(data, offset);
			if(id>=0xe0&&id<=0xef)
				writer.writePacket(data, offset, new TsPacketInfo(3, 0, id));
			else if(id>=0xc0&&id<=0xdf)
				writer.writePacket(data, offset, new TsPacketInfo(2, 0, id));
			else if(id==0xbd)
				writer.writePacket(data, offset, new TsPacketInfo(6, 0, 0x80));
			offset=next;
		}
		writer.finish();
	}
}
