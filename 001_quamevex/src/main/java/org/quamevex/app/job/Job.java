package org.quamevex.app.job;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.quamevex.core.ConfigurationManager;
import org.quamevex.eperson.EPerson;

public class Job {
	public static final String rootPath = ConfigurationManager
			.getProperty("dspace.dir")
			+ File.separator + "job";
	public static final String todoPath = rootPath + File.separator + "todo";
	public static final String doingPath = rootPath + File.separator + "doing";
	public static final String donePath = rootPath + File.separator + "done";
	public static final String logPath = rootPath + File.separator + "log";
	public static final String serverOS = ConfigurationManager
			.getProperty("server.os") != null ? ConfigurationManager
			.getProperty("server.os") : System.getProperty("os.name");
	/**
	 * Drive letter with its colon: a rootPath of C:\ds\job gives C:, while a path with no colon
	 * after index 0 gives an empty string.
	 */
	public static final String drive = rootPath
			.substring(0, rootPath.indexOf(":") > 0 ? rootPath.indexOf(":") + 1
					: 0);

	public static String getCommandPrefix() {
		String prefix = "";
		// Matching is case-insensitive: the wrapper switches to the drive, changes into dspace.dir
		// and chains commands with an escaped &; on other hosts the prefix is empty.
		if (serverOS.toLowerCase().startsWith("win")) {
			prefix = " cmd.exe /C " + drive + " \\& " + " cd "
					+ ConfigurationManager.getProperty("dspace.dir") + " \\& ";
		}
		return prefix;
	}

	public static boolean generateTask(String command, String action_type,
			EPerson user, String strLocale) throws IOException, Exception {
		boolean rtn = false;

		command = Job.getCommandPrefix() + command;

		String strFormat = "yyyyMMddHHmmss";
		SimpleDateFormat dFormat = new SimpleDateFormat(strFormat);
		String strDate = dFormat.format(new Date());

		// The name is the 14-digit stamp, then .u and the user id, then the type, for example
		// stamp.u7.export; an empty type adds nothing.
		String todoFileName = strDate;
		if (user != null) {
			todoFileName += ".u" + user.getID();
		}
		if (action_type.length() > 0) {
			todoFileName += "." + action_type;
		}

		File todoFile = new File(Job.todoPath + File.separator + todoFileName); // 命令文件
		if (!todoFile.getParentFile().exists()) {
			todoFile.getParentFile().mkdirs();
		}
		// a task of the same second, user and type already there keeps its file
		for (int n = 1; !todoFile.createNewFile(); n++) {
			todoFile = new File(Job.todoPath + File.separator + strDate + "_" + n
					+ todoFileName.substring(strDate.length()));
		}

		OutputStream out1 = new FileOutputStream(todoFile.getPath());
		BufferedWriter bw3 = new BufferedWriter(new OutputStreamWriter(out1,
				"utf-8"));

		// The first six stamp digits (yyyyMM) group the logs by month.
		String logdir = Job.rootPath + File.separator + "log" + File.separator
				+ (strDate.length() > 6 ? strDate.substring(0, 6) : strDate); // 日志文件目录

		File logFolder = new File(logdir);
		if (!logFolder.isDirectory()) {
			logFolder.mkdirs();
		}

		// NewJobScan reads back the command, logdir and eperson keys.
		bw3.write("command=" + command
				+ "\n"
				+ "logdir="
				+ logdir
				+ // 日志目录
				"\n" + "eperson="
				+ (user != null ? user.getEmail() : "") + "\n" + "locale="
				+ strLocale);

		bw3.close();
		out1.close();

		return rtn;
	}
}
