package com.lanrobex.office.powerpoint;

public abstract interface StringResolver
{
  /**
   * 提供字符资源
   * 
   * @param id
   *          字符id
   * @return 本地化描述
   */
  public abstract String getString(int id);
}
