/*
 * Checks the Encryption, MD5 and RSA helpers against the JDK's own MessageDigest and Cipher. DES,
 * two-key triple DES, Base64 and MD5 must match byte for byte. Each bad argument must set its own
 * error code. RSA keys rebuilt from decimal strings must decrypt what the original keys encrypted,
 * in both directions and for data longer than one block.
 */
package com.welbera.encrypt;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {
    private static final byte[] KEY16 = "0123456789ABCDEF".getBytes();

    /**
     * Reference encryption straight from the JCE in ECB mode without padding, so its inputs must
     * be whole 8-byte blocks.
     */
    private static byte[] jdk(String algorithm, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, algorithm));
        return cipher.doFinal(data);
    }

    @Test
    public void digestsAndCiphersMatchTheJdk() throws Exception {
        Encryption encryption = new Encryption();
        byte[] data = "12345678".getBytes();
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), encryption.MD5(data));

        byte[] des = encryption.desEncrypt(data, "abcdefgh".getBytes());
        assertArrayEquals(jdk("DES", "abcdefgh".getBytes(), data), des);
        assertArrayEquals(data, encryption.desDecrypt(des, "abcdefgh".getBytes()));

        byte[] data16 = "ABCDEFGHIJKLMNOP".getBytes();
        // key24 is KEY16 followed by its first 8 bytes, the K1K2K1 form, so a match shows the
        // 16-byte key is expanded that way.
        byte[] key24 = Arrays.copyOf(KEY16, 24);
        System.arraycopy(KEY16, 0, key24, 16, 8);
        byte[] triple = encryption.threeDesEncrypt(data16, KEY16);
        assertArrayEquals(jdk("DESede", key24, data16), triple);
        assertArrayEquals(data16, encryption.threeDesDecrypt(triple, KEY16));

        // 8 bytes encode to 12 Base64 characters, because they make three 3-byte groups with the
        // last one short by a byte; that gap becomes one pad sign.
        assertEquals("MTIzNDU2Nzg=", new String(encryption.base64Encode(data)));
        assertArrayEquals(data, encryption.base64Decode("MTIzNDU2Nzg=".getBytes()));
    }

    @Test
    public void badArgumentsGiveTheirErrorCodes() {
        Encryption encryption = new Encryption();
        // Each failing call sets the code for its own method, so getErrCode is read right after
        // every call.
        assertNull(encryption.desEncrypt(null, new byte[8]));
        assertEquals(62016, encryption.getErrCode());
        assertNull(encryption.desDecrypt(new byte[8], null));
        assertEquals(62017, encryption.getErrCode());
        // Seven bytes are not a whole 8-byte block, and the 8-byte key below is shorter than the
        // 16 bytes ThreeDes requires.
        assertNull(encryption.threeDesEncrypt(new byte[7], KEY16));
        assertEquals(62018, encryption.getErrCode());
        assertNull(encryption.threeDesDecrypt(new byte[8], new byte[8]));
        assertEquals(62019, encryption.getErrCode());
        // A single character cannot form a complete Base64 group, so decoding fails.
        assertNull(encryption.base64Decode("A".getBytes()));
        assertEquals(62021, encryption.getErrCode());
        assertEquals("parameter error", encryption.getErrMsg());
    }

    @Test
    public void md5HexAndFileFormsAgree() throws Exception {
        File file = File.createTempFile("md5", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("welbera".getBytes());
        }
        MD5 md5 = new MD5();
        // BigInteger with signum 1 reads the digest as a positive number, and %032x keeps the
        // leading zeros, giving the 32 lowercase hex digits that encryptToHexString must match.
        String hex = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("welbera".getBytes())));
        assertEquals(hex, md5.encryptToHexString("welbera"));
        assertEquals(hex, md5.encryptFileToHexString(file.getPath()));
        // A missing file gives null rather than an exception.
        assertNull(md5.encryptFile(file.getPath() + ".missing"));
    }

    @Test
    public void rsaKeysEncryptAndDecryptBothWays() throws Exception {
        RSA rsa = new RSA();
        KeyPair pair = rsa.generateKey();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        RSAPrivateKey pri = (RSAPrivateKey) pair.getPrivate();
        // Key parts travel as decimal strings from BigInteger.toString, which getPublicKey and
        // getPrivateKey parse back.
        RSAPublicKey rebuilt = (RSAPublicKey) rsa.getPublicKey(pub.getModulus().toString(), pub.getPublicExponent().toString());
        assertEquals(pub.getModulus(), rebuilt.getModulus());

        byte[] text = "pay 100".getBytes();
        byte[] secret = RSA.publicKeyCrypt(text, rebuilt);
        assertArrayEquals(text, RSA.privateKeyDescrypt(secret, rsa.getPrivateKey(pri.getModulus().toString(), pri.getPrivateExponent().toString())));
        assertArrayEquals(text, RSA.publicKeyDecrypt(RSA.privateKeyCrypt(text, pri), pub));

        byte[] big = new byte[300];
        Arrays.fill(big, (byte) 7);
        byte[] bigSecret = rsa.publicKeyCryptBigData(big, pub);
        // Each RSA ciphertext block is as long as the modulus, so 128-byte blocks mean a 1024-bit
        // key; here 300 bytes take three blocks.
        assertEquals(3 * 128, bigSecret.length);
        assertArrayEquals(big, rsa.privateKeyDecryptBigData(bigSecret, pri));
    }
}
