/*
 * Keeps one process-wide list of StreamSelectionSaver records, which remember the stream choice
 * for each channel. The list is saved with Java serialization to "StreamDefault.ser" in the
 * external "data" directory. initDefault loads the file once. It must run before addStreamDefault
 * or commitSelection, because those two loop over the list without a null check, while
 * getSavedSteamIdx accepts a null list. addStreamDefault updates an existing record or appends a
 * new one, and commitSelection writes the whole list back to the file.
 */
package com.ZENDAVEL.VMobile.Data;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class SelectionStreamUserDefault {

	private static SelectionStreamUserDefault singleton = null;
	private ArrayList<StreamSelectionSaver> arrayStreamSelSaver;

	private SelectionStreamUserDefault() {

	}

	public void initDefault(Context cxt) {

		// Loading happens only once. Later calls keep the list already in memory.
		if (arrayStreamSelSaver == null) {
			FileInputStream fileIn = null;
			try {
				fileIn =
						new FileInputStream( cxt.getExternalFilesDir("data") + "/StreamDefault.ser");
				ObjectInputStream in = new ObjectInputStream(fileIn) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String name = desc.getName();
						if (!name.equals(ArrayList.class.getName())
								&& !name.equals(StreamSelectionSaver.class.getName())
								&& !name.startsWith("java.lang.")) {
							throw new InvalidClassException(name, "Unexpected class in stream defaults");
						}
						return super.resolveClass(desc);
					}
				};
				arrayStreamSelSaver = (ArrayList<StreamSelectionSaver>) in.readObject();
				in.close();
				fileIn.close();
				
				for ( StreamSelectionSaver s: arrayStreamSelSaver ) {
					Log.e("Oren", "saved:"+s.getCompareString());
				}
			} catch (IOException IOE) {
				// A missing or unreadable file also leaves an empty list rather than null.
				IOE.printStackTrace();
				arrayStreamSelSaver =  new ArrayList<StreamSelectionSaver>();
			} catch (ClassNotFoundException cle) {
				cle.printStackTrace();
				arrayStreamSelSaver = new ArrayList<StreamSelectionSaver>();
			} finally {
				// Closes the stream when an exception skipped the earlier close. Closing it a
				// second time has no effect.
				if (fileIn != null) {
					try { fileIn.close(); } catch (IOException ignored) { }
				}
			}
		}
	}

	public static SelectionStreamUserDefault sharedInstance() {

		// Created on the first call and returned on every later call.
		if (singleton == null) {
			singleton = new SelectionStreamUserDefault();
		}

		return singleton;
	}

	public void commitSelection( Context cxt ) {

		// An empty list is not written, so any existing file is left unchanged.
		if ( arrayStreamSelSaver.size() <= 0 )
			return;

		FileOutputStream fileOut = null;
		try {
			fileOut =
					new FileOutputStream( cxt.getExternalFilesDir("data") +  "/StreamDefault.ser");
			ObjectOutputStream out = new ObjectOutputStream(fileOut);

			out.writeObject(arrayStreamSelSaver);
			out.close();
			fileOut.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (fileOut != null) {
				try { fileOut.close(); } catch (IOException ignored) { }
			}
		}
	}

	public boolean addStreamDefault( StreamSelectionSaver saver ) {

		Boolean isNew = true;

		for ( StreamSelectionSaver s: arrayStreamSelSaver ) {
			// Records match on their compare string, ignoring case. The first match takes the new
			// stream index and no record is added.
			if ( saver.getCompareString().equalsIgnoreCase(s.getCompareString()) ) {
				s.setStreamIdex(saver.getStreamIndex());
				isNew = false;
				break;
			}
		}

		if ( isNew ) {
			arrayStreamSelSaver.add( saver );
		}

		// Always returns true, whether a record was updated or added.
		return true;
	}

	public int getSavedSteamIdx( NVRInfo nvr, int chIdx ) {

		int savedStreamIndex = -1;

		if ( arrayStreamSelSaver != null ) {
			for ( StreamSelectionSaver s: arrayStreamSelSaver ) {
				// The lookup key is "ip:port" plus the channel name and index. The first record
				// that returns something other than -1 wins, and -1 means nothing is saved.
				savedStreamIndex = s.getSavedStreamIndex(nvr.getIPAddr()+":"+nvr.getPort(), nvr.getChannelName(chIdx),  chIdx);
				if ( savedStreamIndex != -1 ) {
					break;
				}
			}
		}

		return savedStreamIndex;
	}

}
