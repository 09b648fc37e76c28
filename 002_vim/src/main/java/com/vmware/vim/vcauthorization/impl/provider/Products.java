/*
 * Product names and the vim25 namespace; products are compared to VPX ignoring case to choose
 * VPX_NS or urn:dr0.
 */
package com.vmware.vim.vcauthorization.impl.provider;

public abstract class Products
{
   public static final String VPX = "vpx";
   public static final String VPX_NS = "urn:vim25";
   public static final String SRM = "SRM";
   public static final String VASA = "VASA";
}
