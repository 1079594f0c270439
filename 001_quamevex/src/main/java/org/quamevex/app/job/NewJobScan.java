package org.quamevex.app.job;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quamevex.core.ConfigurationManager;
import org.quamevex.core.Email;
import org.quamevex.core.Utils;
import org.quamevex.core.file.FileUtils;

public class NewJobScan {
	private static String rootPath = Job.rootPath;
	private static String scanPath = Job.todoPath;
	private static String serverOS = Job.serverOS;
	private static String drive = Job.drive;

	private static Logger log = Logger.getLogger(NewJobScan.class);

	public NewJobScan() {
		File scanFolder = new File(scanPath);
		if (!scanFolder.isDirectory()) {
			scanFolder.mkdirs();
		}

		File processFolder = new File(Job.doingPath);
		if (!processFolder.isDirectory()) {
			processFolder.mkdirs();
		}

		File logFolder = new File(Job.logPath);
		if (!logFolder.isDirectory()) {
			logFolder.mkdirs();
		}
	}

	public void scan() {
		try {
			// Cleanup runs first, so stale or finished files leave doing before doing is counted
			// against maxjobs.
			moveInvalidJob();

			moveDoneJob();
		} catch (IOException ioe) {
			System.out.println("move job error:" + ioe.toString());
		}

		File f = new File(scanPath);

		boolean isError = false;
		boolean doScan = true;
		if (f.isDirectory() && f.listFiles().length > 0) {
		} else {
			doScan = false;
		}

		// 检查正在运行的任务数
		File doingFolder = new File(Job.doingPath);
		// job.concurrent replaces the default of 5 only when it is positive; with 5 files already
		// in doing, no file is claimed.
		int maxjobs = 5;
		int mj = ConfigurationManager.getIntProperty("job.concurrent");
		if (mj > 0) {
			maxjobs = mj;
		}
		if (doingFolder.listFiles() == null
				|| doingFolder.listFiles().length < maxjobs) {
		} else {
			doScan = false;
		}

		System.out.print("runtime memory max:" + Runtime.getRuntime().maxMemory()
				+ " runtime memory total:" + Runtime.getRuntime().totalMemory());
		// Free memory as a whole percent of total: the value is multiplied by 100 before the
		// integer division.
		long system_eff = 100 * Runtime.getRuntime().freeMemory()
				/ Runtime.getRuntime().totalMemory();
		System.out.println("runtime memory %%:" + system_eff
				+ " runtime memory free:" + Runtime.getRuntime().freeMemory());

		System.out.println("doScan!!");
		if (doScan) {
			File[] flist = f.listFiles();
			Utils.sortFiles(flist);

			boolean doTask = false;
			for (int i = 0; i < flist.length && !doTask; i++) {
				String rtnMsg = "";
				String command = "";
				String email = "";
				String logdir = "";
				String type = "";
				String strDate = "";

				File commandFile = flist[i];
				if (commandFile == null) {
					return;
				}
				File doingFile = new File(Job.doingPath + File.separator
						+ commandFile.getName());
				System.out.println("scan1:" + commandFile.getPath() + " "
						+ doingFile.getPath() + doingFile.exists());

				// A name already present in doing is skipped. renameTo is the claim; when it
				// fails, break leaves the rest for a later scan.
				if (!doingFile.exists() && commandFile.isFile()) {
					try {
						if (commandFile.renameTo(doingFile)) {
							BufferedReader br1 = new BufferedReader(
									new InputStreamReader(new FileInputStream(
											doingFile), "utf-8"));
							String line = "";
							// getPara keeps the earlier value unless the line starts with that
							// key, so the last matching line wins.
							while ((line = br1.readLine()) != null) {
								if (line.length() > 0) {
									email = getPara(line, "eperson=", email);
									command = getPara(line, "command=", command);
									logdir = getPara(line, "logdir=", logdir);
									type = getPara(line, "type=", type);
								}
							}
							br1.close();

						} else {
							break;
						}
					} catch (Exception e) {
						isError = true;
						rtnMsg += ("parse command file error2 : " + e.toString());
					}

					try {
						System.out.println("command:" + command);
						if (command.length() > 0) {
							// 执行命令
							String[] commands = command.split(";");

							// 组合文件名
							String strFormat = "yyyyMMddHHmmss";
							SimpleDateFormat dFormat = new SimpleDateFormat(
									strFormat);
							// The run time, not the queue time, goes into the log file name, and
							// it is stamped again after the commands.
							strDate = dFormat.format(new Date());

							for (int j = 0; j < commands.length; j++) {
								String strCommand = commands[j];
								if (strCommand == null
										|| strCommand.length() == 0) {
									continue;
								}
								// Commands that do not start with the dsrun path are not run; the
								// command and the expected prefix are logged with backslashes
								// shown as slashes.
								if (checkCommandPattern(strCommand) == false) {
									rtnMsg += "\nbad command format:\n"
											+ strCommand.replaceAll("\\\\", "/")
											+ " \nprefix:"
											+ Job.getCommandPrefix()
													.replaceAll("\\\\", "/");
									System.out.println("\nbad command format2:\n"
											+ strCommand.replaceAll("\\\\", "/")
											+ " \nprefix:"
											+ Job.getCommandPrefix()
													.replaceAll("\\\\", "/"));
								} else {
									InputStream is = null;
									InputStreamReader isr = null;
									BufferedReader br = null;
									try {
										// 执行命令并返回执行信息
										System.out.println("execute command."
												+ j + "..." + strCommand);
										rtnMsg += "\n\n execute command." + j
												+ "..." + strCommand;
										// With an empty prefix, startsWith("") is true and nothing
										// is added.
										if (!strCommand
												.startsWith(Job.getCommandPrefix())) {
											strCommand = Job
													.getCommandPrefix()
													+ strCommand;
										}
										// The command is split on whitespace, so no argument can
										// hold a space. Stderr is merged into stdout, and the
										// output is read to the end before waitFor so the child
										// never stalls on a full pipe.
										Process proc = new ProcessBuilder(
												strCommand.trim().split("\\s+"))
												.redirectErrorStream(true).start();
										is = proc.getInputStream();
										isr = new InputStreamReader(
												is);
										br = new BufferedReader(
												isr);
										String line2 = "";
										while ((line2 = br.readLine()) != null) {
											rtnMsg += "\n" + line2;
										}

										proc.waitFor();
										Integer exit = new Integer(
												proc.exitValue());
										is.close();
										isr.close();
										br.close();
										proc.destroy();
										doTask = true;
									} catch (Exception e1) {
										System.out.println("doTask error:"
												+ e1.toString());
										// doTask is set whether the command ran or threw, so
										// either case ends the claim loop.
										doTask = true;
									}
								}
							}

							// 组合文件名
							strDate = dFormat.format(new Date());
						}
					} catch (Exception e) {
						isError = true;
						rtnMsg += ("new task scan error1 : " + e.toString());
					} finally {
						System.out.println("logdir=" + logdir);
						File logFile = null;
						try {
							// With no logdir and no command run, strDate is empty, so the log goes
							// straight under Job.logPath.
							if (logdir.length() == 0) { // 如果没指定日志目录，使用默认的日志目录
								logdir = Job.logPath
										+ File.separator
										+ (strDate.length() > 6 ? strDate
												.substring(0, 6) : strDate);
							}

							if (logdir.length() > 0) {
								// 修改log文件名，加入时间戳
								String logFileName = commandFile.getName()
										.replaceFirst("\\.",
												"-" + strDate + ".");

								logFile = new File(logdir + File.separator
										+ logFileName);
								if (!logFile.getParentFile().isDirectory()) {
									logFile.getParentFile().mkdirs();
								}

								// The log is written in the encoding FileUtils reports for the
								// doing file: the job file's text first, then the collected
								// output.
								String strCommand = FileUtils.readFile(doingFile
										.getPath());
								String encode = FileUtils
										.getEncoding(doingFile.getPath());
								OutputStream out1 = new FileOutputStream(
										logFile.getPath());
								BufferedWriter bw3 = new BufferedWriter(
										new OutputStreamWriter(out1, encode));

								bw3.write(strCommand);
								bw3.flush();
								bw3.write(rtnMsg);
								bw3.flush();

								bw3.close();
								out1.close();
							}
						} catch (Exception loge) {
							System.out.println("log error:" + loge.toString()
									+ " " + doingFile.getPath());
						} finally {
							// The doing file is deleted only when a log file exists; otherwise it
							// goes to hang.
							if (logFile != null && logFile.exists()) {
								doingFile.delete();
								System.out.println("remove doing file:"
										+ doingFile.getPath());
							} else {
								File hangFolder = new File(Job.rootPath
										+ File.separator + "hang");
								if (!hangFolder.isDirectory()) {
									hangFolder.mkdirs();
								}
								doingFile.renameTo(new File(hangFolder
										.getPath()
										+ File.separator
										+ doingFile.getName()));
								System.out.println("remove doing file:"
										+ doingFile.getPath());
							}
						}

						// Names with .itemimport. get no mail here. For the others, the text after
						// the last dot, with underscores turned into spaces, is the job type, so
						// .u7.batch_export gives batch export.
						if (commandFile.getName().indexOf(".itemimport.") > 0) {
						} else {
							String job_type = (commandFile.getName()
									.lastIndexOf(".") > 0 ? commandFile
									.getName()
									.substring(
											commandFile.getName().lastIndexOf(".") + 1)
									: "");
							job_type = job_type.replaceAll("_", " ");
							sendEmail(email, job_type);
						}
					}
				}

				// A one-second pause after each examined file.
				try { // 系统需要执行的任务太多，就间隔一秒后执行了
					Thread.sleep(1 * 1000);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Doing files last modified more than 8 hours ago (28,800,000 ms) are renamed into hang, which
	 * frees places counted against job.concurrent.
	 */
	private static void moveInvalidJob() throws IOException {
		String hangPath = rootPath + File.separator + "hang";
		File hf = new File(hangPath);
		if (!hf.isDirectory()) {
			hf.mkdirs();
		}

		File pf = new File(Job.doingPath);
		File[] pfs = null;
		if (pf.isDirectory()) {
			pfs = pf.listFiles();
		}
		if (pfs != null) {
			for (int i = 0; i < pfs.length; i++) {
				File f = pfs[i];
				if (new Date().getTime() - f.lastModified() > 3600 * 8 * 1000) {
					System.out.println("move to hang folder:" + f.getPath());
					f.renameTo(new File(hangPath + File.separator + f.getName()));
				}
			}
		}
	}

	// 将已经完成所有工作的文件移动到日志目录过去

	private static void moveDoneJob() throws IOException {
		// Finds finished item-import files: a doing file moves to Job.logPath/yyyyMM once a
		// non-empty map file exists under upload.dir/log. The map file is looked for in the
		// subfolder named by the first six characters, or directly in log.
		File pf = new File(Job.doingPath);
		File[] pfs = null;
		if (pf.isDirectory()) {
			pfs = pf.listFiles();
		}
		if (pfs != null) {
			String uploadPath = ConfigurationManager.getProperty("upload.dir");
			for (int i = 0; i < pfs.length; i++) {
				boolean move = false;
				File f = pfs[i];
				if (f.getName().indexOf(".itemimport.") > 0) {
					String folderName = f.getName().substring(
							0,
							(f.getName().length() > 6 ? 6 : f.getName()
									.length()));
					File searchFile = new File(uploadPath + File.separator
							+ "log" + File.separator + folderName
							+ File.separator
							+ pfs[i].getName().replaceAll(".itemimport", ".map"));
					File searchFile2 = new File(uploadPath + File.separator
							+ "log" + File.separator
							+ pfs[i].getName().replaceAll(".itemimport.", ".map."));

					if (searchFile.isFile() && searchFile.length() > 0) {
						move = true;
					}
					if (searchFile2.isFile() && searchFile2.length() > 0) {
						move = true;
					}
					String logdir = Job.logPath
							+ File.separator
							+ (f.getName().length() > 6 ? f.getName().substring(
									0, 6) : f.getName());
					// The month folder is created even when the file stays in doing.
					if (!new File(logdir).isDirectory()) {
						new File(logdir).mkdirs();
					}
					if (move) {
						f.renameTo(new File(logdir + File.separator + f.getName()));
					}
				}
			}
		}
	}

	/**
	 * Returns the text after the key, trimmed, when the trimmed line starts with the key, and
	 * returns original otherwise; for example logdir= /x gives /x.
	 */
	private static String getPara(String line, String para, String original) {
		String rtn = original;
		if (line.trim().startsWith(para)) {
			rtn = line.substring(para.length()).trim();
		}

		return rtn;
	}

	// Notify the user that the job has finished
	private void sendEmail(String user_email, String job_type) {
		// Sends the job_complete template with the job type and the current time as arguments; a
		// failure is only printed.
		try {
			log.debug("sendEmail to " + user_email);

			Email email = ConfigurationManager.getEmail("job_complete");

			email.addRecipient(user_email);

			email.addArgument(job_type);
			email.addArgument(Calendar.getInstance().getTime());
			email.send();
		} catch (Exception ex) {

			System.out.println("notify_of_done_job, cannot email user"
					+ user_email);
		}
	}

	/**
	 * An empty string passes. Otherwise the trimmed command, with backslashes turned into slashes,
	 * must start with the host prefix followed by dspace.dir/bin/dsrun.
	 */
	private boolean checkCommandPattern(String commands) {
		boolean rtn = true;

		if (commands.length() > 0) {
			String prefix = ConfigurationManager.getProperty("dspace.dir")
					+ "/bin/dsrun";
			if (!commands
					.trim()
					.replaceAll("\\\\", "/")
					.startsWith(
							(Job.getCommandPrefix() + prefix.trim())
									.replaceAll("\\\\", "/").trim())) {
				log.info("bad command format:\n"
						+ commands.trim().replaceAll("\\\\", "/")
						+ "\n"
						+ (Job.getCommandPrefix() + prefix.trim()).replaceAll(
								"\\\\", "/"));
				rtn = false;
			}
		}

		return rtn;
	}
}
