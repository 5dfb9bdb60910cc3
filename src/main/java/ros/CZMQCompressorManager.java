/*
 * Drains the endpoint's buffered records into per-start-time compressors on a background loop,
 * then compresses and drops compressors whose start time has aged out. Each pass calls
 * ep.vec.toggle(), feeds every non-null byte[][] in ep.vec.processing to addToCompressor, records
 * timing statistics on ep.vec, and clears the list. Records whose start time falls outside the 120
 * s window join lastcompressor instead of opening a new one. The compressors map and
 * lastcompressor are shared between the record path and the retirement step, and the map is also
 * exposed through getCompressors().
 */
package ros;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class CZMQCompressorManager implements Runnable {
	private static final Logger log = Logger.getLogger("CZMQCompressorManager");
	CZeromqEndpoint ep;
	CZMQCompressorManager(CZeromqEndpoint ep){
		log.warn("Starting");
		this.ep=ep;
	}
	long start=System.currentTimeMillis();
	/**
	 * count is a field so the catch block can log the index of the record that failed.
	 */
	int count, nullcount=0;
	@Override
	public void run() {
		try {
			Thread thr = Thread.currentThread();
			long window=60000;
			// The loop ends when ROS.keepRunning turns false or the thread is interrupted; an
			// interrupt during sleep exits through the InterruptedException handler.
			while (ROS.keepRunning && (!thr.isInterrupted())) {
				nullcount=0;
				
				ep.vec.toggle();
				start=System.currentTimeMillis();
				if(ep.vec.processing.size()>0){
					try {
						for (count=0;count<ep.vec.processing.size();count++) {
							byte[][] tmp=ep.vec.processing.get(count);
							if(tmp!=null){
								addToCompressor(tmp, start);
							} else nullcount++;
						}
						if(nullcount>0)log.debug("t was null "+nullcount+" times "+ep.vec.processing.size());
					} catch(Exception e) {
						log.warn(e,e.fillInStackTrace());
						log.warn("pos+Exception saving at i:"+count+" "+ep.vec.processing.size()+" count:"+ep.vec.processing.size());
						try {if (ep.vec.processing.size()>count) {
								log.warn("pos+Exception saving at i:"+count+" data elements("+ep.vec.processing.size()+")\n" +e.toString());
						} else {
							log.warn("pos+Exception saving at i:"+count+", table isnt that big:"+ep.vec.processing.size());
						}} catch(Exception ex) {log.warn(ex,ex.fillInStackTrace());}
					} finally {
						try {
							// start is reused to hold this batch's elapsed milliseconds, e.g. a
							// batch begun at 1000 and finished at 1040 adds 40 to totalsavetime.
							start=System.currentTimeMillis()-start;
							ep.vec.saves++;
							ep.vec.totalsavetime+=start;
							if(start>ep.vec.maxsavetime) {ep.vec.maxsavetime=start; ep.vec.maxattime=System.currentTimeMillis();}
							// Clearing in finally, even after an exception, stops the same batch
							// from being handled on the next pass.
							ep.vec.processing.clear();
						} catch (Exception ex) { ep.vec.processing.clear(); log.warn(ex,ex.fillInStackTrace()); }
					}
				}
				
				// lw comes from CROSUtils.getModTime on a time 60000 ms before now with a 60000 ms
				// period; compressors keyed below lw are retired.
				lw=CROSUtils.getModTime(System.currentTimeMillis()-60000-0, 60000);
				
				// compress and drop every compressor that started before lw
				Iterator<Map.Entry<Long, CZMQCompressor>> hmIterator = compressors.entrySet().iterator();
				while (hmIterator.hasNext()) {
					Map.Entry<Long,CZMQCompressor> t=hmIterator.next();
					if(t.getKey()<lw) {
						CZMQCompressor tempc=t.getValue();
						// Removing through the iterator before compressing keeps the iteration
						// over the map valid.
						hmIterator.remove();
						tempc.compress();
						tempc=null;
					} 
				}
				// The compressor used last for old entries may have been retired above; what it still
				// holds is compressed once the period has passed.
				if(lastcompressor!=null && !compressors.containsValue(lastcompressor) && lastcompressor.compressorcount>0
						&& System.currentTimeMillis()-lastcompressor.lastsent>CCustomerData.ros.ZEROMQExpireMessagePeriod) {
					lastcompressor.compress();
					lastcompressor.lastsent=System.currentTimeMillis();
				}
				lastSaved=lw;
				Thread.sleep(50);
			}
		} catch (InterruptedException ex) {
			log.warn(ex,ex.fillInStackTrace());
		}
	}
	public HashMap<Long,CZMQCompressor> compressors=new HashMap<Long,CZMQCompressor>();
	CZMQCompressor lastcompressor;
	public HashMap<Long, CZMQCompressor> getCompressors() {
	    return compressors;
	}
	/**
	 * Repeated calls with the same start time return the same instance; now is not used.
	 */
	public CZMQCompressor getCompressor(long startTime, long now) {
		if(!compressors.containsKey(startTime)){
			CZMQCompressor comp=new CZMQCompressor(startTime,ep);
			compressors.put(startTime,comp);
			return comp;
		} else return compressors.get(startTime);
	}
	long lastSaved=0, lw;
	final long compressorwindow=120000; //in ms
	long thisStart;
	public void addToCompressor(byte[][] d, long now) throws IOException {
		// The record's start time is read as a long from d[1] at offset 0, so d needs at least two
		// elements.
		thisStart=CROSUtils.toLong(d[1],0);
		// With now=200000, a start of 100000 is above 80000 and gets its own compressor; a start
		// of 50000 goes to lastcompressor, or is dropped if none exists yet.
		if(thisStart>now - compressorwindow) {
			lastcompressor = getCompressor(thisStart,now);
			lastcompressor.add(d,now);
		} else if(lastcompressor!=null){
			lastcompressor.add(d,now);
		}
	}
}
