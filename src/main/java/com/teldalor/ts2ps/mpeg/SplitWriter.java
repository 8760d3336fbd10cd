/*
 * Passes MpegPsWriter's output through to a file and starts a new numbered file when the detected
 * aspect ratio switches between 4:3 and 16:9. On a switch it has the writer finish the current
 * file, then opens the next one through MpegPsWriter.open.
 */
package com.teldalor.ts2ps.mpeg;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class SplitWriter {

	private OutputStream out;
	private String currentPath;
	private String originalPath;
	private int writesSinceCheck;
	private static AspectRatioParser aspectDetector;
	private MpegPsWriter writer;
	private int fileIndex=1;
	private String aspectRatio=null;
	/**
	 * Writes longer than 14 bytes still to drop after a split; while positive, nothing at all is
	 * written.
	 */
	private int skipBudget;
	private int checkCount=0;
	
	
	public SplitWriter(String path,MpegPsWriter writer,OutputStream stream){
		currentPath=path;
		originalPath=path;
		this.writer=writer;
		out=stream;
	}

	public static int defaultSkip=0;
	public void write(byte[] bytes, int off, int len) throws IOException {
		if(skipBudget>0){
			if(len>14)
			skipBudget--;
		}else{
			out.write(bytes, off, len);
			writesSinceCheck++;
		}
		// Only writes over 1024 bytes are sampled, after more than 5 real writes since the last
		// check; the triggering write has already gone to the old file.
		if(len>1024&&writesSinceCheck>5){
			checkCount++;
			writesSinceCheck=0;
			byte[] sample=new byte[8000];
			int count=len;
			if(count>8000)
				count=8000;
			System.arraycopy(bytes, off, sample, 0, count);
			String detectedAspect=(String)detectAspect(sample);	
			if(detectedAspect!=null&&detectedAspect.length()>0){
				if(detectedAspect.equals("4:3")||detectedAspect.equals("16:9")){
						if(aspectRatio==null)
							aspectRatio=detectedAspect;
						else if(!aspectRatio.equals(detectedAspect)){
							splitOnAspectChange(detectedAspect);
						}
						aspectRatio=detectedAspect;
				}
			}
		}
		
	}
	private void splitOnAspectChange(String aspect) throws IOException {
		fileIndex++;
		writer.finish();
		try{
			out.close();
		}catch(Exception ex){}
		openNextFile();
		// Set only after openNextFile, so the new file's empty pack is not skipped.
		skipBudget=defaultSkip;
		Logger.getLogger("SplitWriter").info("Split new aspect ratio:"+aspect);
	}
	private void openNextFile() throws IOException {
		String prefix=originalPath.substring(0, originalPath.lastIndexOf("."));
		String newPrefix;
		// For example movie.mpg with fileIndex 2 gives movie_02.mpg; originalPath must contain a
		// dot for substring to work.
		if(fileIndex<10)
			newPrefix=prefix+"_0"+fileIndex;
		else
			newPrefix=prefix+"_"+fileIndex;
		String newPath=newPrefix+originalPath.substring(originalPath.lastIndexOf("."));
		currentPath=newPath;
		if(out instanceof FileOutputStream){
			out=new FileOutputStream(newPath);
			writer.open(out, newPath);
			writer.writeEmptyPack();
		}
	}
	
	
	public static Object detectAspect(byte[] data){
		// One parser is shared by all instances and created on first use.
		if(aspectDetector==null)
			aspectDetector=new AspectRatioParser();
		aspectDetector.parse(data);
		return aspectDetector.getResult();
	}
}
