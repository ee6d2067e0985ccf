/*
 * Stand-in for the interface the POS terminal's business service publishes under the descriptor
 * "cn.weipass.service.IWeiposService" (the app's own client copy of it is service.WeiposService). A
 * run registers TerminalPrintService under this interface as the system service "WeiposService",
 * which is where PrintManager looks first.
 */
package cn.weipass.service;

import service.WeiposService;

public interface IWeiposService extends WeiposService {
}
