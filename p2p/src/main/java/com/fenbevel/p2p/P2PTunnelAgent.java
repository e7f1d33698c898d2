package com.fenbevel.p2p;

/**
 * Thin JNI wrapper. Every method here runs in the native library loaded below, so each call needs
 * that library to be present.
 */
public class P2PTunnelAgent {

	static {
		// Runs once, when the class is first used. If the library is missing for the device ABI,
		// this throws UnsatisfiedLinkError and no method of the class can be called.
		System.loadLibrary("P2PTunnelAgent");
	}

	/***************************************************************************
	 * public functions definition (employ by P2PTunnel user)
	 ***************************************************************************/

	/**
	 * ** 获取P2P组件的版本号 **<br>
	 * <b> @param pVer :</b> 整型名称 ** 返回值 <32bit> <br>
	 * <B>[ 24bit-31bit ] 主版本号 例如：2.6.0.1 ,则 主版本号 = 2 <br>
	 * <B>[ 16bit-23bit ] 次版本号 例如：2.6.0.1 ,则 次版本号 = 6 <br>
	 * <B>[ 8bit-15bit ]　发布版本号 例如：2.6.0.1 ,则 发布版本号 = 0 <br>
	 * <B>[ 0bit-7bit ]　编译版本号 例如：2.6.0.1 ,则 编译版本号 = 1 <br>
	 */
	public native int P2PTunnelAgent_Version(Integer pVer);

	/**
	 * 连接P2P设备
	 * 
	 * @param username
	 *            : 连接P2P的用户名
	 * @param password
	 *            : 连接P2P的密码
	 * @param did
	 *            : P2P索引码
	 * @param strInitString
	 *            : P2P服务器的密钥
	 * @param strAES128Key
	 *            : 与P2P服务器通讯的数据加密密钥
	 * @param nWaitTimeS
	 *            : 本次接口调用阻塞的时间(S)
	 * @param pPort
	 *            : P2P客户端协议栈绑定的端口
	 */
	public native int P2PTunnelAgent_Connect(String username, String password,
			String did, String strInitString, String strAES128Key,
			int nWaitTimeS, int[] pPort);

	/**
	 * Takes the same did string that was passed to P2PTunnelAgent_Connect.
	 */
	public native int P2PTunnelAgent_Disconnect(String did);

	/**
	 * 检查会话通道状态
	 * 
	 * @param did
	 *            : did
	 * @param connState
	 *            >0 已连接, <0 连接失败
	 */
	public native int P2PTunnelAgent_State(String did, Integer connState);

	/**
	 * 检查缓冲区状态
	 * 
	 * @param balanceWriteSize
	 *            : WriteSize
	 * @param balanceReadSize
	 *            : ReadSize
	 */
	public native int P2PTunnelAgent_Check_Buffer(String did,
			Integer balanceWriteSize, Integer balanceReadSize);

	/**
	 * 网络检测
	 * 
	 * @param NetInfo
	 *            : FlagInternet, FlagHostResolved, FlagServerHello, NAT_Type,
	 *            MyLanIP, MyWanIP
	 */
	public native int P2PTunnelAgent_NetworkDetect(String did,
			st_PPPP_NetInfo NetInfo, int TimeOut);

	/**
	 * 
	 * @brief 获取P2P连接模式及信息
	 * @param did
	 * @param SessionInfo Mode：0 P2P, 其它 RLY; CorD：0 Client, 其它 Device
	 */
	public native int P2PTunnelAgent_Check(String did,
			st_PPPP_Session SessionInfo);
}
