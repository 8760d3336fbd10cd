/*
 * Writes video whose aspect code changes through MpegPsWriter with splitting on, then checks each
 * file it starts: its headers, its end code, its aspect from SplitWriter.detectAspect, its name
 * and the streams its system header lists.
 */
package com.teldalor.ts2ps.mpeg;

import static com.teldalor.ts2ps.mpeg.MpegPsWriterTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SplitWriterTest
{
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();
	
	MpegPsWriter open(String name) throws Exception{
		File file=new File(folder.getRoot(), name);
		MpegPsWriter writer=new MpegPsWriter();
		writer.setSplitEnabled(true);
		writer.open(new FileOutputStream(file), file.getPath());
		return writer;
	}
	byte[] read(String name) throws Exception{
		return Files.readAllBytes(new File(folder.getRoot(), name).toPath());
	}
	
	@Test
	public void splitsIntoNewFileOnAspectChange() throws Exception{
		MpegPsWriter writer=open("out.mpg");
		for(int aspect=2;aspect<=3;aspect++)
			for(int count=0;count<4;count++)
				writer.writePacket(video(aspect, 1, 900000, 1500), 0, VIDEO);
		writer.finish();
		// The aspect change from code 2 to 3 is expected to start out_02.mpg; in both files the
		// system header spans 14 to 29, room for one stream entry.
		for(String name:new String[]{"out.mpg", "out_02.mpg"}){
			byte[] ps=read(name);
			assertStartCode(ps, 0, 0xba);
			assertStartCode(ps, 14, 0xbb);
			assertStartCode(ps, 29, 0xbe);
			assertStartCode(ps, ps.length-4, 0xb9);
			assertEquals(name.equals("out.mpg")?"4:3":"16:9", SplitWriter.detectAspect(ps));
		}
	}
	
	@Test
	public void detectsAspectOfBuffer(){
		assertEquals("4:3", SplitWriter.detectAspect(video(2, 1, 0, 0)));
		assertEquals("16:9", SplitWriter.detectAspect(video(3, 1, 0, 0)));
		assertNull(SplitWriter.detectAspect(audio()));
	}
	
	// system header length, the streams a split file lists and their ids, the tenth file's name, AC3 at an offset
	@Test
	public void splitFilesGetRightHeadersAndNames() throws Exception{
		MpegPsWriter writer=open("a.mpg");
		writer.writePacket(video(2, 1, 900000, 1500), 0, VIDEO);
		writer.writePacket(audio(), 0, AUDIO);
		byte[] ac3=ac3();
		byte[] buffer=new byte[7+ac3.length];
		System.arraycopy(ac3, 0, buffer, 7, ac3.length);
		// AC3 is passed at offset 7 of a larger buffer, so the writer must read from that offset.
		writer.writePacket(buffer, 7, AC3);
		// Aspect codes run 2, 3, 2 and so on; the first group matches a.mpg, and the nine changes
		// after it make a_02 to a_10.
		for(int file=0;file<10;file++)
			for(int count=0;count<3;count++)
				writer.writePacket(video(2+file%2, 1, 900000, 1500), 0, VIDEO);
		writer.finish();
		// The length field at byte 18 counts 6 fixed bytes plus 3 per stream: three streams in
		// a.mpg, only the video in a_02.
		assertEquals(6+3*3, length(read("a.mpg"), 18));
		byte[] next=read("a_02.mpg");
		assertEquals(0xe0, next[26]&0xff);
		assertEquals(6+3, length(next, 18));
		assertTrue(new File(folder.getRoot(), "a_10.mpg").exists());
	}
}
