package ixtelor;

import org.apache.commons.net.ftp.parser.UnixFTPEntryParser;

/**
 * Parses the module's LIST replies, which come in Unix "ls -l" form. FTP_FileSender names this
 * class to commons-net, which creates it through the public no-argument constructor.
 */
public class NET_OS_FTPEntryParser extends UnixFTPEntryParser
{
}
