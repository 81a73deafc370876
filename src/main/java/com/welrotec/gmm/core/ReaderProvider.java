package com.welrotec.gmm.core;

import com.welrotec.idgo800.internal.provider.ReaderLifecycle;

/**
 * <p>
 * Interface representing an entry point to gain access to the embedded reader types. Typically used to control the reader lifecycle.
 * </p>
 */
public interface ReaderProvider extends ReaderLifecycle
{
	/**
	 * Connects and discovers the readers, and/or prepare the device for connection. Upon connection, the
	 * {@link #addListener(ReaderListener)} should get notice about the newly available reader.
	 * 
	 * @throws GMMException
	 *             if an error occurred.
	 */
	void connect() throws GMMException;

	/**
	 * Disconnects the reader, if it wasn't yet disconnected. If it is the last reader using the providers' pipes
	 * (typically bluetooth or IP socket), it closes the pipes after the reader was disconnected.
	 * 
	 * @throws GMMException
	 *             if an error occurred.
	 */
	void disconnect2() throws GMMException;
	
	/**
	 * Gets some informations about the embedded reader.
	 * 
	 * @return an instance of {@link ReaderDescriptor} containing informations about the sub readers.
	 */
	ReaderDescriptor getInfo();
	
	/**
	 * Gets the managed readers.
	 * 
	 * @return an array of {@link Reader2} containing the managed readers.
	 */
	Reader2[] getReaders();

	/**
	 * Selects a specified application/applet.
	 * 
	 * @param aid
	 *            The applet identifier.
	 * @return an instance of {@link Reader2} associated to the card.
	 */
	Reader2 selectApplet(byte[] aid);
	
	/**
	 * Adds a {@link ReaderProvider.ReaderListener} to the managed listeners' list.
	 * 
	 * @param listener
	 *            the {@link ReaderListener} to add.
	 */
	void addListener(ReaderListener listener);

	/**
	 * Removes a {@link com.welrotec.gmm.core.ReaderProvider.ReaderListener} from the managed listeners' list.
	 * 
	 * @param listener
	 *            the {@link com.welrotec.gmm.core.ReaderProvider.ReaderListener} to remove.
	 */
	void removeListener(ReaderListener listener);
	
	/**
	 * <p>
	 * API which is shared between all provider's readers.
	 * </p>
	 */
	interface ReaderListener
	{
		/**
		 * Callback used when data are received from the device.
		 * 
		 * @param data
		 *            the byte array containing the response data.
		 */
		void onData(byte[] data);

		/**
    	 * Callback used when data are received from the device.
    	 * 
    	 * @param data
    	 *            the byte array containing the response data.
    	 * @param reader
    	 *            the reader the data came from.
    	 */
		void onResponse(byte[] data, Reader2 reader);		
	}
}
