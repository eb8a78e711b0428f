// Stand-in for the host (Minecraft / Fabric / Brigadier): only the members this mod calls.
// A ByteBuf that passes every operation to the buffer it wraps (so indexes and contents are the
// wrapped buffer's); calls that return the wrapped buffer return this wrapper instead.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.util.ByteProcessor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends ByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    /**
     * The chaining overrides are declared to return ByteBuf in this stub, so calls chained after
     * them reach only ByteBuf methods without a cast, unlike Minecraft's FriendlyByteBuf, whose
     * overrides return FriendlyByteBuf.
     */
    private ByteBuf self(ByteBuf r) { return r == source ? this : r; }

    @Override public ByteBufAllocator alloc() { return source.alloc(); }
    @Override public byte[] array() { return source.array(); }
    @Override public int arrayOffset() { return source.arrayOffset(); }
    @Override public ByteBuf asReadOnly() { return self(source.asReadOnly()); }
    @Override public int bytesBefore(byte value) { return source.bytesBefore(value); }
    @Override public int bytesBefore(int length, byte value) { return source.bytesBefore(length, value); }
    @Override public int bytesBefore(int index, int length, byte value) { return source.bytesBefore(index, length, value); }
    @Override public int capacity() { return source.capacity(); }
    @Override public ByteBuf capacity(int newCapacity) { return self(source.capacity(newCapacity)); }
    @Override public ByteBuf clear() { return self(source.clear()); }
    @Override public int compareTo(ByteBuf buffer) { return source.compareTo(buffer); }
    @Override public ByteBuf copy() { return self(source.copy()); }
    @Override public ByteBuf copy(int index, int length) { return self(source.copy(index, length)); }
    @Override public ByteBuf discardReadBytes() { return self(source.discardReadBytes()); }
    @Override public ByteBuf discardSomeReadBytes() { return self(source.discardSomeReadBytes()); }
    @Override public ByteBuf duplicate() { return self(source.duplicate()); }
    @Override public int ensureWritable(int minWritableBytes, boolean force) { return source.ensureWritable(minWritableBytes, force); }
    @Override public ByteBuf ensureWritable(int minWritableBytes) { return self(source.ensureWritable(minWritableBytes)); }
    @Override public boolean equals(Object obj) { return source.equals(obj); }
    @Override public int forEachByte(int index, int length, io.netty.util.ByteProcessor processor) { return source.forEachByte(index, length, processor); }
    @Override public int forEachByte(io.netty.util.ByteProcessor processor) { return source.forEachByte(processor); }
    @Override public int forEachByteDesc(int index, int length, io.netty.util.ByteProcessor processor) { return source.forEachByteDesc(index, length, processor); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor processor) { return source.forEachByteDesc(processor); }
    @Override public boolean getBoolean(int index) { return source.getBoolean(index); }
    @Override public byte getByte(int index) { return source.getByte(index); }
    @Override public ByteBuf getBytes(int index, byte[] dst, int dstIndex, int length) { return self(source.getBytes(index, dst, dstIndex, length)); }
    @Override public ByteBuf getBytes(int index, byte[] dst) { return self(source.getBytes(index, dst)); }
    @Override public ByteBuf getBytes(int index, ByteBuf dst, int dstIndex, int length) { return self(source.getBytes(index, dst, dstIndex, length)); }
    @Override public ByteBuf getBytes(int index, ByteBuf dst, int length) { return self(source.getBytes(index, dst, length)); }
    @Override public ByteBuf getBytes(int index, ByteBuf dst) { return self(source.getBytes(index, dst)); }
    @Override public ByteBuf getBytes(int index, OutputStream out, int length) throws IOException { return self(source.getBytes(index, out, length)); }
    @Override public ByteBuf getBytes(int index, ByteBuffer dst) { return self(source.getBytes(index, dst)); }
    @Override public int getBytes(int index, FileChannel out, long position, int length) throws IOException { return source.getBytes(index, out, position, length); }
    @Override public int getBytes(int index, GatheringByteChannel out, int length) throws IOException { return source.getBytes(index, out, length); }
    @Override public char getChar(int index) { return source.getChar(index); }
    @Override public CharSequence getCharSequence(int index, int length, Charset charset) { return source.getCharSequence(index, length, charset); }
    @Override public double getDouble(int index) { return source.getDouble(index); }
    @Override public float getFloat(int index) { return source.getFloat(index); }
    @Override public int getInt(int index) { return source.getInt(index); }
    @Override public int getIntLE(int index) { return source.getIntLE(index); }
    @Override public long getLong(int index) { return source.getLong(index); }
    @Override public long getLongLE(int index) { return source.getLongLE(index); }
    @Override public int getMedium(int index) { return source.getMedium(index); }
    @Override public int getMediumLE(int index) { return source.getMediumLE(index); }
    @Override public short getShort(int index) { return source.getShort(index); }
    @Override public short getShortLE(int index) { return source.getShortLE(index); }
    @Override public short getUnsignedByte(int index) { return source.getUnsignedByte(index); }
    @Override public long getUnsignedInt(int index) { return source.getUnsignedInt(index); }
    @Override public long getUnsignedIntLE(int index) { return source.getUnsignedIntLE(index); }
    @Override public int getUnsignedMedium(int index) { return source.getUnsignedMedium(index); }
    @Override public int getUnsignedMediumLE(int index) { return source.getUnsignedMediumLE(index); }
    @Override public int getUnsignedShort(int index) { return source.getUnsignedShort(index); }
    @Override public int getUnsignedShortLE(int index) { return source.getUnsignedShortLE(index); }
    @Override public boolean hasArray() { return source.hasArray(); }
    @Override public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }
    @Override public int hashCode() { return source.hashCode(); }
    @Override public int indexOf(int fromIndex, int toIndex, byte value) { return source.indexOf(fromIndex, toIndex, value); }
    @Override public ByteBuffer internalNioBuffer(int index, int length) { return source.internalNioBuffer(index, length); }
    @Override public boolean isDirect() { return source.isDirect(); }
    @Override public boolean isReadOnly() { return source.isReadOnly(); }
    @Override public boolean isReadable() { return source.isReadable(); }
    @Override public boolean isReadable(int size) { return source.isReadable(size); }
    @Override public boolean isWritable() { return source.isWritable(); }
    @Override public boolean isWritable(int size) { return source.isWritable(size); }
    @Override public ByteBuf markReaderIndex() { return self(source.markReaderIndex()); }
    @Override public ByteBuf markWriterIndex() { return self(source.markWriterIndex()); }
    @Override public int maxCapacity() { return source.maxCapacity(); }
    @Override public int maxWritableBytes() { return source.maxWritableBytes(); }
    @Override public long memoryAddress() { return source.memoryAddress(); }
    @Override public ByteBuffer nioBuffer() { return source.nioBuffer(); }
    @Override public ByteBuffer nioBuffer(int index, int length) { return source.nioBuffer(index, length); }
    @Override public int nioBufferCount() { return source.nioBufferCount(); }
    @Override public ByteBuffer[] nioBuffers() { return source.nioBuffers(); }
    @Override public ByteBuffer[] nioBuffers(int index, int length) { return source.nioBuffers(index, length); }
    @Override public ByteOrder order() { return source.order(); }
    @Override public ByteBuf order(ByteOrder endianness) { return self(source.order(endianness)); }
    @Override public boolean readBoolean() { return source.readBoolean(); }
    @Override public byte readByte() { return source.readByte(); }
    @Override public ByteBuf readBytes(byte[] dst, int dstIndex, int length) { return self(source.readBytes(dst, dstIndex, length)); }
    @Override public ByteBuf readBytes(byte[] dst) { return self(source.readBytes(dst)); }
    @Override public ByteBuf readBytes(ByteBuf dst, int dstIndex, int length) { return self(source.readBytes(dst, dstIndex, length)); }
    @Override public ByteBuf readBytes(ByteBuf dst, int length) { return self(source.readBytes(dst, length)); }
    @Override public ByteBuf readBytes(ByteBuf dst) { return self(source.readBytes(dst)); }
    @Override public ByteBuf readBytes(OutputStream out, int length) throws IOException { return self(source.readBytes(out, length)); }
    @Override public ByteBuf readBytes(ByteBuffer dst) { return self(source.readBytes(dst)); }
    @Override public int readBytes(FileChannel out, long position, int length) throws IOException { return source.readBytes(out, position, length); }
    @Override public ByteBuf readBytes(int length) { return self(source.readBytes(length)); }
    @Override public int readBytes(GatheringByteChannel out, int length) throws IOException { return source.readBytes(out, length); }
    @Override public char readChar() { return source.readChar(); }
    @Override public CharSequence readCharSequence(int length, Charset charset) { return source.readCharSequence(length, charset); }
    @Override public double readDouble() { return source.readDouble(); }
    @Override public float readFloat() { return source.readFloat(); }
    @Override public int readInt() { return source.readInt(); }
    @Override public int readIntLE() { return source.readIntLE(); }
    @Override public long readLong() { return source.readLong(); }
    @Override public long readLongLE() { return source.readLongLE(); }
    @Override public int readMedium() { return source.readMedium(); }
    @Override public int readMediumLE() { return source.readMediumLE(); }
    @Override public ByteBuf readRetainedSlice(int length) { return self(source.readRetainedSlice(length)); }
    @Override public short readShort() { return source.readShort(); }
    @Override public short readShortLE() { return source.readShortLE(); }
    @Override public ByteBuf readSlice(int length) { return self(source.readSlice(length)); }
    @Override public short readUnsignedByte() { return source.readUnsignedByte(); }
    @Override public long readUnsignedInt() { return source.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }
    @Override public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }
    @Override public int readUnsignedShort() { return source.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }
    @Override public int readableBytes() { return source.readableBytes(); }
    @Override public int readerIndex() { return source.readerIndex(); }
    @Override public ByteBuf readerIndex(int readerIndex) { return self(source.readerIndex(readerIndex)); }
    @Override public ByteBuf resetReaderIndex() { return self(source.resetReaderIndex()); }
    @Override public ByteBuf resetWriterIndex() { return self(source.resetWriterIndex()); }
    @Override public ByteBuf retain() { return self(source.retain()); }
    @Override public ByteBuf retain(int increment) { return self(source.retain(increment)); }
    @Override public ByteBuf retainedDuplicate() { return self(source.retainedDuplicate()); }
    @Override public ByteBuf retainedSlice() { return self(source.retainedSlice()); }
    @Override public ByteBuf retainedSlice(int index, int length) { return self(source.retainedSlice(index, length)); }
    @Override public ByteBuf setBoolean(int index, boolean value) { return self(source.setBoolean(index, value)); }
    @Override public ByteBuf setByte(int index, int value) { return self(source.setByte(index, value)); }
    @Override public ByteBuf setBytes(int index, byte[] src, int srcIndex, int length) { return self(source.setBytes(index, src, srcIndex, length)); }
    @Override public ByteBuf setBytes(int index, byte[] src) { return self(source.setBytes(index, src)); }
    @Override public ByteBuf setBytes(int index, ByteBuf src, int srcIndex, int length) { return self(source.setBytes(index, src, srcIndex, length)); }
    @Override public ByteBuf setBytes(int index, ByteBuf src, int length) { return self(source.setBytes(index, src, length)); }
    @Override public ByteBuf setBytes(int index, ByteBuf src) { return self(source.setBytes(index, src)); }
    @Override public int setBytes(int index, InputStream in, int length) throws IOException { return source.setBytes(index, in, length); }
    @Override public ByteBuf setBytes(int index, ByteBuffer src) { return self(source.setBytes(index, src)); }
    @Override public int setBytes(int index, FileChannel in, long position, int length) throws IOException { return source.setBytes(index, in, position, length); }
    @Override public int setBytes(int index, ScatteringByteChannel in, int length) throws IOException { return source.setBytes(index, in, length); }
    @Override public ByteBuf setChar(int index, int value) { return self(source.setChar(index, value)); }
    @Override public int setCharSequence(int index, CharSequence sequence, Charset charset) { return source.setCharSequence(index, sequence, charset); }
    @Override public ByteBuf setDouble(int index, double value) { return self(source.setDouble(index, value)); }
    @Override public ByteBuf setFloat(int index, float value) { return self(source.setFloat(index, value)); }
    @Override public ByteBuf setIndex(int readerIndex, int writerIndex) { return self(source.setIndex(readerIndex, writerIndex)); }
    @Override public ByteBuf setInt(int index, int value) { return self(source.setInt(index, value)); }
    @Override public ByteBuf setIntLE(int index, int value) { return self(source.setIntLE(index, value)); }
    @Override public ByteBuf setLong(int index, long value) { return self(source.setLong(index, value)); }
    @Override public ByteBuf setLongLE(int index, long value) { return self(source.setLongLE(index, value)); }
    @Override public ByteBuf setMedium(int index, int value) { return self(source.setMedium(index, value)); }
    @Override public ByteBuf setMediumLE(int index, int value) { return self(source.setMediumLE(index, value)); }
    @Override public ByteBuf setShort(int index, int value) { return self(source.setShort(index, value)); }
    @Override public ByteBuf setShortLE(int index, int value) { return self(source.setShortLE(index, value)); }
    @Override public ByteBuf setZero(int index, int length) { return self(source.setZero(index, length)); }
    @Override public ByteBuf skipBytes(int length) { return self(source.skipBytes(length)); }
    @Override public ByteBuf slice() { return self(source.slice()); }
    @Override public ByteBuf slice(int index, int length) { return self(source.slice(index, length)); }
    @Override public String toString() { return source.toString(); }
    @Override public String toString(Charset charset) { return source.toString(charset); }
    @Override public String toString(int index, int length, Charset charset) { return source.toString(index, length, charset); }
    @Override public ByteBuf touch() { return self(source.touch()); }
    @Override public ByteBuf touch(Object hint) { return self(source.touch(hint)); }
    @Override public ByteBuf unwrap() { return self(source.unwrap()); }
    @Override public int writableBytes() { return source.writableBytes(); }
    @Override public ByteBuf writeBoolean(boolean value) { return self(source.writeBoolean(value)); }
    @Override public ByteBuf writeByte(int value) { return self(source.writeByte(value)); }
    @Override public ByteBuf writeBytes(byte[] src, int srcIndex, int length) { return self(source.writeBytes(src, srcIndex, length)); }
    @Override public ByteBuf writeBytes(byte[] src) { return self(source.writeBytes(src)); }
    @Override public ByteBuf writeBytes(ByteBuf src, int srcIndex, int length) { return self(source.writeBytes(src, srcIndex, length)); }
    @Override public ByteBuf writeBytes(ByteBuf src, int length) { return self(source.writeBytes(src, length)); }
    @Override public ByteBuf writeBytes(ByteBuf src) { return self(source.writeBytes(src)); }
    @Override public int writeBytes(InputStream in, int length) throws IOException { return source.writeBytes(in, length); }
    @Override public ByteBuf writeBytes(ByteBuffer src) { return self(source.writeBytes(src)); }
    @Override public int writeBytes(FileChannel in, long position, int length) throws IOException { return source.writeBytes(in, position, length); }
    @Override public int writeBytes(ScatteringByteChannel in, int length) throws IOException { return source.writeBytes(in, length); }
    @Override public ByteBuf writeChar(int value) { return self(source.writeChar(value)); }
    @Override public int writeCharSequence(CharSequence sequence, Charset charset) { return source.writeCharSequence(sequence, charset); }
    @Override public ByteBuf writeDouble(double value) { return self(source.writeDouble(value)); }
    @Override public ByteBuf writeFloat(float value) { return self(source.writeFloat(value)); }
    @Override public ByteBuf writeInt(int value) { return self(source.writeInt(value)); }
    @Override public ByteBuf writeIntLE(int value) { return self(source.writeIntLE(value)); }
    @Override public ByteBuf writeLong(long value) { return self(source.writeLong(value)); }
    @Override public ByteBuf writeLongLE(long value) { return self(source.writeLongLE(value)); }
    @Override public ByteBuf writeMedium(int value) { return self(source.writeMedium(value)); }
    @Override public ByteBuf writeMediumLE(int value) { return self(source.writeMediumLE(value)); }
    @Override public ByteBuf writeShort(int value) { return self(source.writeShort(value)); }
    @Override public ByteBuf writeShortLE(int value) { return self(source.writeShortLE(value)); }
    @Override public ByteBuf writeZero(int length) { return self(source.writeZero(length)); }
    @Override public int writerIndex() { return source.writerIndex(); }
    @Override public ByteBuf writerIndex(int writerIndex) { return self(source.writerIndex(writerIndex)); }
    @Override public int refCnt() { return source.refCnt(); }
    @Override public boolean release() { return source.release(); }
    @Override public boolean release(int decrement) { return source.release(decrement); }
}
