package com.teltevo.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * A small FTP client for TransferTask: connects and logs in, switches to binary mode, changes
 * directory, stores a file under its own name and disconnects. The work is handed on to Apache
 * Commons Net's FTPClient.
 */
public class SimpleFTP2
{
	private FTPClient mClient = new FTPClient();

	/**
	 * Connects to host:port and logs in. Throws an IOException when either step fails, leaving
	 * the connection closed.
	 */
	public void connect(String host, int port, String user, String password) throws IOException
	{
		mClient.connect(host, port);

		if (!FTPReply.isPositiveCompletion(mClient.getReplyCode()))
		{
			mClient.disconnect();
			throw new IOException("FTP server refused connection: " + mClient.getReplyString());
		}

		if (!mClient.login(user, password))
		{
			String reply = mClient.getReplyString();
			mClient.disconnect();
			throw new IOException("FTP login failed: " + reply);
		}

		mClient.enterLocalPassiveMode();
	}

	/**
	 * Switches to binary transfers. Returns whether the server accepted.
	 */
	public boolean bin() throws IOException
	{
		return mClient.setFileType(FTP.BINARY_FILE_TYPE);
	}

	/**
	 * Changes the working directory. Returns whether the server accepted.
	 */
	public boolean cwd(String path) throws IOException
	{
		return mClient.changeWorkingDirectory(path);
	}

	/**
	 * Stores the file in the working directory under its own name. Returns whether the server
	 * accepted.
	 */
	public boolean stor(File file) throws IOException
	{
		InputStream stream = new FileInputStream(file);

		try
		{
			return mClient.storeFile(file.getName(), stream);
		}
		finally
		{
			stream.close();
		}
	}

	/**
	 * Logs out and closes the connection. Does nothing when not connected.
	 */
	public void disconnect() throws IOException
	{
		if (!mClient.isConnected())
			return;

		try
		{
			mClient.logout();
		}
		finally
		{
			mClient.disconnect();
		}
	}
}
