package com.solrator.identityGuard.mobilesc.sdk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

class CommandRunner {

	/**
	 * Run a shell command and return to us what it writes to its
	 * STDOUT as strings out the other end
	 * 
	 * @param commandSpec
	 * @return - ArrayList of strings, one entry per line of the command STDOUT - will be null if the command could not be started
	 */
	public ArrayList<String> runCommand(CommandSpec commandSpec)
	{
		ArrayList<String> stringsReplyArray = new ArrayList<String>(); //array of strings read out from the shell command STDOUT

		// run the process!		
		Runtime runtime = Runtime.getRuntime();
		Process process = null;
		try {
			process = runtime.exec(commandSpec.command);
		} catch (Exception e) {
			//process did not run
			return null; //denote failure
		}

		// make a BufferedReader and start reading the processes STDOUT, line by line
		BufferedReader processInputStream = new BufferedReader ( new InputStreamReader(process.getInputStream()));		
		try {
			String currLine = null;
			while ( (currLine=processInputStream.readLine()) != null){
				stringsReplyArray.add(currLine);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				processInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			process.destroy();
		}

		// done, return our string array
		return stringsReplyArray;
	}

}
