/*
 * Feeds hand-built PES packets to MpegPsWriter and checks the program stream it writes: the
 * opening pack, a pack header before each copied packet, the AC3 sub-stream header, the end code,
 * dropped packets and SCR choice.
 */
package com.teldalor.ts2ps.mpeg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MpegPsWriterTest
{
	static final TsPacketInfo VIDEO=new TsPacketInfo(3, 0, 0xe0);
	static final TsPacketInfo AUDIO=new TsPacketInfo(2, 0, 0xc0);
	static final TsPacketInfo AC3=new TsPacketInfo(6, 0, 0x80);
	
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();
	
	// a PES packet with a PTS, the payload's first bytes and zeros up to size
	static byte[] pes(int id,long pts,int size,int... payload){
		// The 14 header bytes hold the 9 fixed ones and a 5-byte PTS; size 0 gives a packet that
		// just holds the payload.
		byte[] packet=new byte[14+Math.max(size, payload.length)];
		packet[2]=1;
		packet[3]=(byte)id;
		packet[4]=(byte)((packet.length-6)>>>8);
		packet[5]=(byte)(packet.length-6);
		packet[6]=(byte)0x80;
		packet[7]=(byte)0x80;
		packet[8]=5;
		// Marker bits are set on bytes 9, 11 and 13, in the layout PesUtil.readTimestamp reads.
		packet[9]=(byte)(0x21|(pts>>>29&0x0e));
		packet[10]=(byte)(pts>>>22);
		packet[11]=(byte)(pts>>>14|1);
		packet[12]=(byte)(pts>>>7);
		packet[13]=(byte)(pts<<1|1);
		for(int index=0;index<payload.length;index++)
			packet[14+index]=(byte)payload[index];
		return packet;
	}
	// a sequence header with the aspect code (2 is 4:3, 3 is 16:9), then a picture header (1 I, 3 B)
	static byte[] video(int aspect,int picture,long pts,int size){
		// The 0xb3 code lands at packet byte 17, and the picture coding type in bits 5 to 3 of the
		// second byte after the picture start code.
		return pes(0xe0, pts, size, 0, 0, 1, 0xb3, 0x2d, 0x02, 0x40, aspect<<4|3, 0, 0, 0, 0,
				0, 0, 1, 0, 0, picture<<3, 0, 0);
	}
	static byte[] audio(){
		return pes(0xc0, 900000, 0, 0xff, 0xfd, 0x80, 0);
	}
	static byte[] ac3(){
		return pes(0xbd, 900000, 0, 0x0b, 0x77, 1, 2);
	}
	static void assertStartCode(byte[] stream,int at,int code){
		assertArrayEquals(new byte[]{0, 0, 1, (byte)code}, Arrays.copyOfRange(stream, at, at+4));
	}
	static int length(byte[] stream,int at){
		return (stream[at]&0xff)<<8|(stream[at+1]&0xff);
	}
	
	@Test
	public void muxesVideoAudioAndAc3IntoProgramStream() throws Exception{
		File file=folder.newFile("out.mpg");
		MpegPsWriter writer=new MpegPsWriter();
		writer.open(new FileOutputStream(file), file.getPath());
		byte[] video=video(2, 1, 900000, 0);
		byte[] audio=audio();
		byte[] ac3=ac3();
		writer.writePacket(video, 0, VIDEO);
		writer.writePacket(audio, 0, AUDIO);
		writer.writePacket(ac3, 0, AC3);
		writer.finish();
		
		byte[] ps=Files.readAllBytes(file.toPath());
		assertStartCode(ps, 0, 0xba);
		assertStartCode(ps, 14, 0xbb);
		assertArrayEquals(new byte[]{(byte)0xe0, (byte)0xbd, (byte)0xc0},
				new byte[]{ps[26], ps[29], ps[32]});
		// A padding packet at 35, with its length at 39, fills the opening pack to 144 bytes; each
		// later packet has its own 14-byte pack header.
		assertStartCode(ps, 35, 0xbe);
		assertEquals(144, 41+length(ps, 39));
		int at=144+14;
		assertArrayEquals(video, Arrays.copyOfRange(ps, at, at+=video.length));
		at+=14;
		assertArrayEquals(audio, Arrays.copyOfRange(ps, at, at+=audio.length));
		at+=14;
		assertStartCode(ps, at, 0xbd);
		assertEquals(ac3.length-6+4, length(ps, at+4));
		// AC3 gains a 4-byte sub-stream header: number 0x80, one frame, first access unit pointer
		// 1, then the payload.
		assertArrayEquals(new byte[]{(byte)0x80, 1, 0, 1, 0x0b, 0x77, 1, 2},
				Arrays.copyOfRange(ps, at+14, at+22));
		assertEquals(at+22+4, ps.length);
		assertStartCode(ps, ps.length-4, 0xb9);
	}
	
	@Test
	public void dropsPacketsItCannotPlace(){
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		MpegPsWriter writer=new MpegPsWriter();
		writer.open(out, null);
		// Nothing is expected out before valid video: a broken prefix, id 0xe1, audio first, and
		// video whose 0xb3 at byte 17 is zeroed.
		byte[] noStartCode=video(2, 1, 900000, 0);
		noStartCode[2]=2;
		writer.writePacket(noStartCode, 0, VIDEO);
		writer.writePacket(video(2, 1, 900000, 0), 0, new TsPacketInfo(3, 0, 0xe1));
		writer.writePacket(audio(), 0, AUDIO);
		byte[] noSequenceHeader=video(2, 1, 900000, 0);
		noSequenceHeader[17]=0;
		writer.writePacket(noSequenceHeader, 0, VIDEO);
		assertEquals(0, out.size());
		
		writer.writePacket(video(2, 1, 900000, 0), 0, VIDEO);
		// The next six writes must leave this size unchanged: audio with stream id 0, audio
		// lacking the 0xFFF sync word, audio and AC3 with audioEnabled off, video with
		// videoEnabled off.
		int written=out.size();
		writer.writePacket(audio(), 0, new TsPacketInfo(2, 0, 0));
		writer.writePacket(pes(0xc0, 900000, 0, 1, 2, 3, 4), 0, AUDIO);
		writer.audioEnabled=false;
		writer.writePacket(audio(), 0, AUDIO);
		writer.writePacket(ac3(), 0, AC3);
		writer.videoEnabled=false;
		writer.writePacket(video(2, 1, 900000, 0), 0, VIDEO);
		assertEquals(written, out.size());
		writer.audioEnabled=true;
		writer.writePacket(audio(), 0, AUDIO);
		assertTrue(out.size()>written);
	}
	
	/**
	 * Rebuilds the 33-bit SCR base from pack header bytes 4 to 8, skipping marker bits; the
	 * extension is ignored.
	 */
	static long scr(byte[] stream,int at){
		return (long)(stream[at+4]&0x38)<<27|(long)(stream[at+4]&3)<<28|(stream[at+5]&0xff)<<20
				|(stream[at+6]&0xf8)<<12|(stream[at+6]&3)<<13|(stream[at+7]&0xff)<<5|(stream[at+8]&0xff)>>>3;
	}
	
	@Test
	public void takesScrFromIPictureLessPtsDelayElseAdvancesByBytes(){
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		MpegPsWriter writer=new MpegPsWriter();
		writer.open(out, null);
		writer.writePacket(video(2, 1, 900000, 0), 0, VIDEO);
		assertEquals(900000-65000, scr(out.toByteArray(), 144));
		int at=out.size();
		writer.writePacket(video(2, 3, 990000, 1500), 0, VIDEO);
		// The B picture's PTS is ignored; its 1514 bytes advance the SCR by 12112/150, which
		// integer division makes 80.
		assertEquals(900000-65000+1514*8/150, scr(out.toByteArray(), at));
	}
}
