/*
 * Packer for the stand-in of the native TMS4Encrypt library (stubs/tms4encrypt.c): it writes that
 * stand-in's own .MS4 format, the body XORed with the footer's key and a footer of 1852 bytes
 * ("MS4", then name=value lines, then zero bytes).
 * Use: java stubs/Ms4Pack.java IN OUT name=value...
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Ms4Pack
{
	public static final int FOOTER_SIZE = 1852;

	public static void main(String[] args) throws IOException
	{
		String[] fields = new String[args.length - 2];
		System.arraycopy(args, 2, fields, 0, fields.length);
		pack(new File(args[0]), new File(args[1]), fields);
	}

	public static void pack(File in, File out, String... fields) throws IOException
	{
		byte[] body = Files.readAllBytes(in.toPath());
		StringBuilder footerText = new StringBuilder("MS4\n");
		byte[] key = new byte[0];
		for (String field : fields)
		{
			footerText.append(field).append('\n');
			if (field.startsWith("key=")) key = field.substring(4).getBytes(StandardCharsets.UTF_8);
		}
		byte[] footerBytes = footerText.toString().getBytes(StandardCharsets.UTF_8);
		if (footerBytes.length > FOOTER_SIZE) throw new IllegalArgumentException("footer too long");

		byte[] packed = new byte[body.length + FOOTER_SIZE];
		for (int i = 0; i < body.length; i++)
			packed[i] = key.length == 0 ? body[i] : (byte) (body[i] ^ key[i % key.length]);
		System.arraycopy(footerBytes, 0, packed, body.length, footerBytes.length);
		Files.write(out.toPath(), packed);
	}
}
