// Stand-in for the SOAP framework's HTTP binding, which no registry serves: gives the HTTP client
// a Client sends its calls through.
package com.vmware.vim.vmomi.client.http;

public interface HttpProtocolBinding {
   /**
    * @return the client's org.apache.http.impl.client.DefaultHttpClient
    */
   Object getImpl();
}
