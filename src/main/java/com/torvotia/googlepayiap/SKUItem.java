package com.torvotia.googlepayiap;

/**
 * Plain product record; RecieveProductInfo copies each field into the JSON for Unity.
 */
public class SKUItem {
    public String productID;         // 产品ID
    public String title;              // 产品标题
    public String desc;               // 产品描述
    public String formattedPrice;     // 格式化后的价格 $9.99
    public String price;              // 美元标准价格 4.99 USD
    public String priceCurrencyCode;  // 价格货币代码
    public String skuType;			// 请求类型，订阅或者内购
}
