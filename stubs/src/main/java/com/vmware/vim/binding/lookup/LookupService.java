// Stand-in for the lookup service's API binding, which no registry serves: finds the services of a
// site by type. Its stand-in is com.vmware.vim.binding.impl.lookup.LookupService_Impl.
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.lookup.fault.ServiceFault;

public interface LookupService {
   String getViSite();

   Service[] find(SearchCriteria criteria) throws ServiceFault;
}
