package com.jalnovio.t100.util;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Little-endian byte helpers, IP formatting and file MD5.
 */
public class Misc {
	// 把int数据插入到字节数组中,little endian
	// Notice: only written when pos>=0 && pos<=bs.length-4
	public static void addIntToBytes(int x, byte[] bs, int pos) {
		if (pos>=0 && pos<=bs.length-4) {
			bs[pos] = (byte)(x&0x000000FF);
			bs[pos+1] = (byte)((x&0x0000FF00)>>8);
			bs[pos+2] = (byte)((x&0x00FF0000)>>16);
			bs[pos+3] = (byte)((x&0xFF000000)>>24);
		}
	}
	
	// little endian
	public static int getIntFromBytes(byte[] b, int pos) {
		int res = 0;
		// Masking with 0xFF stops negative bytes from sign-extending; bytes {0x78,0x56,0x34,0x12}
		// give 0x12345678. pos+3 must be inside b.
		res += (b[pos+3]&0xFF)<<24;
		res += (b[pos+2]&0xFF)<<16;
		res += (b[pos+1]&0xFF)<<8;
		res += (b[pos]&0xFF);
		return res;
	}
	
	// little endian
	public static short[] getShortArrayFromByteArray(byte[] data, int length) {
		// Rounds up to whole shorts: length 5 gives 3. length must be at least 1, since data[0] is
		// always read.
		int res_len = (length-1)/2+1;
		short[] res = new short[res_len];
		
		int i;
		for (i=0; i<res_len-1; i++) {
			res[i] = (short)((data[i*2]&0xFF)+((short)data[i*2+1]<<8));
		}
		// For an odd length the last short holds only the final byte, unsigned: length 5 sets
		// res[2] from data[4] alone.
		res[i] = (short)((data[i*2]&0xFF)+((i*2+1<length)?(short)data[i*2+1]<<8:0));
		return res;
	}
	
	// int (network byte order) to IP string
	public static String nint2ip(int ip_n) {
		StringBuilder sb = new StringBuilder();
		sb.append(ip_n&0xff).append(".");
		sb.append(ip_n>>8&0xff).append(".");
		sb.append(ip_n>>16&0xff).append(".");
		sb.append(ip_n>>24&0xff);
		return sb.toString();
	}
	
	// int (host byte order) to IP string
	public static String hint2ip(int ip_h) {
		StringBuilder sb = new StringBuilder();
		sb.append(ip_h>>24&0xff).append(".");
		sb.append(ip_h>>16&0xff).append(".");
		sb.append(ip_h>>8&0xff).append(".");
		sb.append(ip_h&0xff);
		return sb.toString();
	}

	/**
	 * 计算文件的MD5值
	 * @param file　文件全路径
	 * @return　文件的MD5值
	 */
	public static String getFileMD5(String file) {
		String value = null;
		File mFile = new File(file);
		// Returns null for a missing path, a non-file, or any read or digest error.
		if(mFile!=null && mFile.exists() && mFile.isFile()){
			byte[] buffer = new byte[1024];
			int len;
			MessageDigest digest = null;
			try {
				digest = MessageDigest.getInstance("MD5");
				FileInputStream in = new FileInputStream(mFile);
				while ((len = in.read(buffer, 0, 1024)) != -1) {
					digest.update(buffer, 0, len);
				}
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
				return value;
			}
			// Signum 1 keeps the digest positive; the leading zeros that toString(16) would drop
			// are kept, so the string always has 32 characters.
			BigInteger bi = new BigInteger(1, digest.digest());
			value = String.format("%032x", bi);
		}
		return  value;
	}
}
