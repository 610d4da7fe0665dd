/*
 * Converts use-relation bitmaps to and from bytes in two layouts. The table layout is just the
 * RoaringBitmap serialization; the cache layout is an 8-byte org id, a one-byte presence flag, and
 * then the bitmap only when the flag is true. Writers and readers must stay paired:
 * serRoaringBitmap with desRoaringBitmapByteArr, and cacheSerializer with cacheDeserializer. Write
 * failures and table-layout read failures throw IllegalStateException, while a cache-layout read
 * failure is logged and returns null.
 */
package kd.bos.bd.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import kd.bos.bd.pojo.BaseDataUseRelBit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.roaringbitmap.RoaringBitmap;

/**
 * 位图序列化工具：位图以RoaringBitmap的可移植格式存取，缓存值为组织id加位图
 */
public class KryoSerializerUtils {

    private static final Log LOGGER = LogFactory.getLog(KryoSerializerUtils.class);

    private KryoSerializerUtils() {
    }

    /**
     * 位图转字节，存入使用关系表
     */
    public static byte[] serRoaringBitmap(RoaringBitmap bitmap) {
        if (null == bitmap) {
            return null;
        }
        // Sizing the buffer with serializedSizeInBytes means the output stream does not need to
        // grow.
        ByteArrayOutputStream out = new ByteArrayOutputStream(bitmap.serializedSizeInBytes());
        try (DataOutputStream dos = new DataOutputStream(out)) {
            bitmap.serialize(dos);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The bytes are taken after try-with-resources has closed the stream, so everything
        // written through DataOutputStream is already in out.
        return out.toByteArray();
    }

    /**
     * 字节转位图，空字节为null
     */
    public static RoaringBitmap desRoaringBitmapByteArr(byte[] bytes) {
        // Null and zero-length input both give null, never an empty bitmap.
        if (null == bytes || bytes.length == 0) {
            return null;
        }
        RoaringBitmap bitmap = new RoaringBitmap();
        try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes))) {
            bitmap.deserialize(dis);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bitmap;
    }

    /**
     * 使用关系转字节，存入缓存
     */
    public static byte[] cacheSerializer(BaseDataUseRelBit relBit) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DataOutputStream dos = new DataOutputStream(out)) {
            // The org id goes first as an 8-byte long, which is what cacheDeserializer reads
            // first.
            dos.writeLong(relBit.getOrgId());
            RoaringBitmap bitmap = relBit.getBit();
            // The flag lets a relation with no bitmap round-trip as a null bit rather than an
            // empty bitmap; e.g. org 100 with no bitmap becomes 9 bytes, 8 for the id and 1 false
            // flag byte.
            dos.writeBoolean(null != bitmap);
            if (null != bitmap) {
                bitmap.serialize(dos);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * 缓存字节转使用关系，无法读取时为null
     */
    public static BaseDataUseRelBit cacheDeserializer(byte[] bytes) {
        if (null == bytes || bytes.length == 0) {
            return null;
        }
        try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes))) {
            BaseDataUseRelBit relBit = new BaseDataUseRelBit();
            relBit.setOrgId(dis.readLong());
            // Reads must follow the write order: the long, then the boolean, then the bitmap only
            // when the flag was true.
            if (dis.readBoolean()) {
                RoaringBitmap bitmap = new RoaringBitmap();
                bitmap.deserialize(dis);
                relBit.setBit(bitmap);
            }
            return relBit;
        } catch (IOException e) {
            // Truncated input ends here, e.g. 1 to 8 bytes cannot supply the long and flag and
            // raise EOFException, which is an IOException.
            LOGGER.error("使用关系缓存反序列化失败", e);
            return null;
        }
    }
}
