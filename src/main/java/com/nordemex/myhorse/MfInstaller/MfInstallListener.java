package com.nordemex.myhorse.MfInstaller;

/**
 * Interface to receive status and results 
 * for APK pack installs to SD card
 *
 */
public interface MfInstallListener 
{
	/**
	 * All values are byte counts, so percent complete is writtenSoFar over totalBytes.
	 */
	public void OnInstallBeginning (final int totalBytes);   
	public void OnProgressChanged  (final int writtenSoFar);
	public void OnInstallComplete  (               );
	public void OnInstallFailed    (final String errorReason );
}
