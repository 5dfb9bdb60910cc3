/*
 * Holds summary figures for one storage buffer: creation time, entry count, size and compression
 * ratio, all set by the constructor and exposed through getters.
 */
package ros;

public class CZMQStorageBuffer {
	public long created;
	public long compressionRatio;
	public long entries;
	public long size;
	public long getCreated() {
		return created;
	}
	public long getEntries() {
		return entries;
	}
	public long getSize() {
		return size;
	}
	public long getCompressionRatio() {
		return compressionRatio;
	}
	public CZMQStorageBuffer(long created, long entries, long size, long compressionRatio) {
		this.created=created;
		this.entries=entries;
		this.size=size;
		this.compressionRatio=compressionRatio;
	}
	@Override
	public String toString() {
		// created is printed both as the raw number and as formatted by CROSUtils.getDate.
		return "created:"+created+" "+CROSUtils.getDate(created)+"  entries:"+entries+" size:"+size+" ratio:"+compressionRatio;
	}
}
