package com.teldalor.ts2ps.mpeg;

/**
 * The caller's word on one PES packet: its type (3 MPEG video, 2 MPEG audio, 0 and 6 AC3), its
 * kind (3 where an AC3 payload already begins with the sub-stream header) and the stream id it is
 * written under.
 */
public class TsPacketInfo
{
	private int type;
	private int kind;
	private int streamId;
	
	public TsPacketInfo(int type,int kind,int streamId){
		this.type=type;
		this.kind=kind;
		this.streamId=streamId;
	}
	public int getType() {
		return type;
	}
	public int getKind() {
		return kind;
	}
	public int getStreamId() {
		return streamId;
	}
}
