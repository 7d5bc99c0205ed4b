/*
 * Turns the text lines of a ride-offer screen into an Order, then prices that Order against tariff
 * rates. parse joins and cleans the lines, finds the two addresses, the tariff, provider,
 * multiplier, surcharge, pickup minutes and skip penalty, and returns null for anything it cannot
 * read reliably. estimate takes that Order, the rates, and a route distance and time. It widens
 * the time into a traffic band and rounds the lowest and highest fares out to tens of rubles, both
 * overall and for each provider.
 */
package ru.quavoria.app;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class Pricing {
  static final String DRIVER_PACKAGE="ru.yandex.taximeter";
  static final int STORE_FEE_PERCENT=15, TAX_PERCENT=6;
  static final int SHIFT_PRICE_RUB=29, NET_PER_SHIFT_KOPECKS=2291;

  /**
   * Matches text such as "1,2 км · 5 мин"; group 3 holds the pickup minutes.
   */
  private static final Pattern PICKUP=Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*(км|м)\\s*[·•.:−–— -]+\\s*(\\d+)\\s*мин");
  private static final Pattern MULTIPLIER=Pattern.compile("[×хx]\\s*(\\d+(?:[.,]\\d+)?)",Pattern.CASE_INSENSITIVE);
  /**
   * A bare "р" counts only when no letter follows it, so "+150 р" is a surcharge but "+2 раза" is
   * not.
   */
  private static final Pattern SURCHARGE=Pattern.compile("\\+\\s*(\\d+)\\s*(?:₽|руб|[рp](?![\\p{L}]))",Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
  private static final Pattern PRIORITY=Pattern.compile("(?:приоритет|активность)\\s*[−–-]\\s*(\\d+)");
  /**
   * Requires a letter, then a comma or space, then a digit, as in "Ленина, 5".
   */
  private static final Pattern LOOKS_LIKE_ADDRESS=Pattern.compile("[\\p{L}].*[, ]\\s*\\d+[\\p{L}\\d/ -]*");
  private static final Pattern METRIC_LINE=Pattern.compile("^(?:спрос|обычный спрос|повышенный спрос|цена|доплата|приоритет|активность|рейтинг)(?=\\s|:|$)");

  record Order(String from,String to,String tariff,String provider,double multiplier,int surcharge,int pickupMinutes,int skipPenalty){}
  /**
   * Example: minimum 100, includedKm 2, perKm 10, 5 km gives 100+3*10=130. Time or distance below
   * the included amount adds nothing.
   */
  record Rate(String provider,String tariff,double minimum,double includedKm,double includedMinutes,double perKm,double perMinute,String validUntil,String source){double fare(double km,double minutes){return minimum+Math.max(0,km-includedKm)*perKm+Math.max(0,minutes-includedMinutes)*perMinute;}}
  record ServiceRange(String provider,int lower,int upper){}
  record Estimate(int lower,int upper,double km,int minutes,int pickupMinutes,int skipPenalty,boolean limited,boolean oldRates,List<ServiceRange>services){}

  static Order parse(List<String>rawLines){return parse(rawLines,false);}
  static Order parse(List<String>rawLines,boolean hasSiblingControls){
    List<String>merged=new ArrayList<>();
    // Drops blank lines and only consecutive duplicates; the same text further down the list is
    // kept.
    for(var raw:rawLines)for(var p:raw.split("\\R")){String s=p.trim();if(!s.isEmpty()&&(merged.isEmpty()||!s.equals(merged.get(merged.size()-1))))merged.add(s);}
    String text=String.join("\n",merged),lower=text.toLowerCase(java.util.Locale.ROOT);
    // Without confirmed order controls, the text itself must show both Принять and Пропустить.
    if(!hasSiblingControls&&!(lower.contains("принять")&&lower.contains("пропустить")))return null;
    String from=findAddress(merged,true),to=findAddress(merged,false);
    if(from==null||to==null||from.equals(to))return null;
    String tariff=null,provider=null;
    // Whitespace is removed, so "Комфорт +" matches "комфорт+"; a later matching line overwrites
    // an earlier one.
    for(var line:merged)switch(line.trim().toLowerCase(java.util.Locale.ROOT).replaceAll("\\s+","")){
      case"econom","эконом"->tariff="econom";
      case"comfort","комфорт"->tariff="comfort";
      case"comfort+","комфорт+"->tariff="comfortplus";
      case"business","бизнес"->tariff="business";
      case"fasten"->provider="fasten";
      case"yandexgo","яндексgo"->provider="go";
      case"select"->tariff="comfort";
      case"select+"->tariff="comfortplus";
    }
    // A fasten order with no tariff line is priced as econom.
    if(tariff==null&&"fasten".equals(provider))tariff="econom";
    if(tariff==null)return null;
    Matcher pm=PICKUP.matcher(lower);int pickup=pm.find()?safeInt(pm.group(3)):0;
    Matcher pr=PRIORITY.matcher(lower);int skip=pr.find()?safeInt(pr.group(1)):0;
    Matcher mu=MULTIPLIER.matcher(lower),sm=SURCHARGE.matcher(lower);
    // Accepts a comma decimal, as in "×1,4".
    double multiplier=mu.find()?Double.parseDouble(mu.group(1).replace(',','.')):1.0;
    int surcharge=sm.find()?safeInt(sm.group(1)):0;
    // An order showing both a multiplier above 1 and a surcharge is rejected, not combined.
    if(multiplier<1||multiplier>10||surcharge>10_000||(multiplier>1&&surcharge>0))return null;
    return new Order(from,to,tariff,provider,multiplier,surcharge,pickup,skip);
  }

  static Estimate estimate(Order order,List<Rate>rates,double km,double minutes,boolean learned){
    if(km<=0||minutes<=0)return null;
    double low=Double.POSITIVE_INFINITY,high=Double.NEGATIVE_INFINITY;boolean eligible=false,expired=false;
    List<ServiceRange>byService=new ArrayList<>();
    String today=java.time.LocalDate.now(java.time.ZoneId.of("Europe/Moscow")).toString();
    for(var r:rates){
      if(!r.tariff().equals(order.tariff)||(order.provider!=null&&!r.provider().equals(order.provider)))continue;
      // Compares strings with today's ISO date, so validUntil must use the yyyy-MM-dd form for the
      // ordering to hold.
      eligible=true;expired|=r.validUntil().compareTo(today)<0;
      // Example: 20 minutes gives a band of 17 to 27 by default, or 18.4 to 24 when learned.
      double trafficLow=minutes*(learned?.92:.85),trafficHigh=minutes*(learned?1.20:1.35);
      double l=r.fare(km,trafficLow)*order.multiplier+order.surcharge,h=r.fare(km,trafficHigh)*order.multiplier+order.surcharge;
      low=Math.min(low,l);high=Math.max(high,h);byService.add(new ServiceRange(r.provider(),lowerBound(l),upperBound(h)));
    }
    if(!eligible)return null;
    // List.sort is stable, so the go entry comes first and the rest keep rate order.
    byService.sort(java.util.Comparator.comparingInt(r->"go".equals(r.provider())?0:1));
    // limited is true when no provider was read and only one rate matched; minutes never drop
    // below 1.
    return new Estimate(lowerBound(low),upperBound(high),km,Math.max(1,(int)Math.round(minutes)),order.pickupMinutes,order.skipPenalty,order.provider==null&&byService.size()==1,expired,List.copyOf(byService));
  }
  /**
   * Example: 137.4 gives 130 here and 140 from upperBound.
   */
  private static int lowerBound(double v){return(int)Math.floor(v/10)*10;}
  private static int upperBound(double v){return(int)Math.ceil(v/10)*10;}

  private static String findAddress(List<String>lines,boolean from){
    // The marker accepts both Cyrillic and Latin letters for А and Б.
    String marker=from?"(?:откуда|точка\\s*[аa]|[аa])":"(?:куда|точка\\s*[бb]|[бb])";
    Pattern prefix=Pattern.compile("^"+marker+"(?:\\s*:\\s*|\\s+|$)(.*)$",Pattern.CASE_INSENSITIVE|Pattern.UNICODE_CASE);
    // A marker alone on its line takes the next line as its value.
    for(int i=0;i<lines.size();i++){Matcher m=prefix.matcher(lines.get(i));if(!m.matches())continue;String value=m.group(1).trim();if(value.isEmpty()&&i+1<lines.size())value=lines.get(i+1);if(addressLike(value))return value;}
    List<String>addresses=lines.stream().filter(Pricing::addressLike).distinct().collect(Collectors.toList());
    // The fallback applies only with exactly two distinct address-like lines, using the first as
    // the origin.
    if(addresses.size()==2)return addresses.get(from?0:1);
    return null;
  }
  private static boolean addressLike(String line){
    String l=line.toLowerCase(java.util.Locale.ROOT);
    return line.length()>=6&&!l.contains("рейтинг")&&!(l.contains("мин")&&l.contains("км"))&&!l.contains("₽")&&!l.contains("%")&&!METRIC_LINE.matcher(l).find()&&!PICKUP.matcher(l).find()&&LOOKS_LIKE_ADDRESS.matcher(line).find();
  }
  /**
   * Digit strings too long for an int yield 0 instead of throwing.
   */
  private static int safeInt(String s){try{return Integer.parseInt(s);}catch(NumberFormatException e){return 0;}}
}
