/*
 * Command-line entry that takes a certificate store path and an optional password as its first two
 * arguments, stops with a message when the path is missing, and passes both to
 * CustomTrustManager.loadKeyStore, printing any exception instead of rethrowing it.
 */
package com.quadelor.nfe;

import com.quadelor.nfs.nfe.CustomTrustManager;

public class RemoveCertificado {
	private static String path = null;
	private static String pwd  = null;

	public static void main(String[] args) {
		for (int i=0;i<args.length;i++) {
			switch(i) {
				case 0: path=args[0]; break;
				case 1: pwd =args[1]; break;
				default: break;
			}
		}
		if((path==null)||path.isEmpty()) {
			System.out.println("faltou informar o local do arquivo de certificados.");
			return;
		}
		
		RemoveCertificado rc = new RemoveCertificado();
		try {
			rc.removeCertificadoVencido();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    public boolean removeCertificadoVencido() throws Exception {
    	CustomTrustManager cm  = new CustomTrustManager(null);
		cm.loadKeyStore(path, pwd, false);
		return true;
    }
}
