/*
 * Holds stat numbers chosen by a kind code: the field initializers give the starting values, and
 * the constructor's switch overwrites most of them for kinds 0, 1, 3, 4, 5 and 6. Nothing else in
 * the class changes them.
 */
package game;

// Stat preset, filled in by kind in the constructor.
class UnitStats {
   /**
    * Ranges from 1 (kind 4) to 70 (kind 5) across the matched kinds.
    */
   public short maxHp;
   public byte walkFrames;

   /**
    * Every case sets 0, so the initial 1 remains only for kinds the switch does not match.
    */
   public byte flagC = 1;
   public byte flagB = 0;
   public byte flagD = 0;
   public byte flagF = 0;
   public byte stepJ;
   public byte stepS;
   public byte deathFrames;

   public byte flagE = 0;
   public byte flagG = 0;
   public byte flagH;
   public byte rangeK;
   public byte rangeL;

   public byte rangeM = 0;
   public byte rangeN = 0;
   /**
    * cooldown, staggerTime, moveDelay, chaseDelay and points are shorts, so they hold at most
    * 32767.
    */
   public short cooldown = 1000;
   public byte msPerStep = 16;
   /**
    * 127 is the largest byte value. Cases 3 and 6 never assign hurtFrames, so those kinds keep 127
    * while every other case sets 1.
    */
   public byte hurtFrames = 127;

   public byte rangeR;
   public byte resistance;

   public byte flagU = 0;
   public byte flagV = 0;
   /**
    * flagW is assigned in no case, so it is 0 for every kind.
    */
   public byte flagW = 0;
   public short staggerTime = 400;
   public byte reach = 0;

   public byte flagi = 0;
   public short moveDelay = 200;
   public short chaseDelay = 200;
   /**
    * Matched kinds get 700 to 6000; the initial 5000 remains only for unmatched kinds.
    */
   public short points = 5000;
   public byte damage = 5;
   /**
    * Cases 1 and 5 never set tier, so those kinds keep 1, while 0, 3, 4 and 6 set it to 0, 2, 1
    * and 2.
    */
   public byte tier = (byte) 1;

   /**
    * Kinds 2 and anything above 6 match no case, so they keep only the field initializers. maxHp,
    * walkFrames, deathFrames, flagH, the step fields and rangeK, rangeL and rangeR then stay 0.
    */
   public UnitStats(byte kind)
   {
      // A negative kind also matches no case and keeps the initializers, like kind 2.
      switch (kind)
      {
      // Kinds 0 and 4 share every value except maxHp, msPerStep, points and tier.
      case 0:
         maxHp = 15;
         walkFrames = (byte) 2;
         stepJ = 0;
         stepS = 0;
         deathFrames = (byte) 2;
         flagE = 0;
         flagG = 0;
         flagH = 1;
         rangeK = 8;
         rangeL = 9;
         rangeM = 6;
         rangeN = 4;
         reach = 50;
         flagi = (byte) 30;
         flagC = 0;
         flagB = 0;
         flagF = 2;
         flagD = 0;
         msPerStep = (byte) 26;
         rangeR = 6;
         resistance = 4;
         hurtFrames = (byte) 1;
         flagU = 0;
         flagV = 0;
         // cooldown is 500 for kinds 0, 1, 4 and 5 and 200 for kinds 3 and 6; only unmatched kinds
         // keep 1000.
         cooldown = 500;
         staggerTime = 500;
         points = 1000;
         damage = 3;
         tier = 0;
         break;
      // Kinds 1 and 5 differ only in maxHp, points and damage.
      case 1:
         maxHp = 50;
         walkFrames = (byte) 2;
         stepJ = 0;
         stepS = 0;
         deathFrames = (byte) 3;
         flagE = 0;
         flagG = 0;
         flagH = 1;
         rangeK = 10;
         rangeL = 11;
         rangeM = 7;
         rangeN = 4;
         reach = 60;
         flagi = 15;
         flagC = 0;
         flagB = 0;
         flagF = 2;
         flagD = 0;
         msPerStep = (byte) 20;
         rangeR = 7;
         resistance = 4;
         hurtFrames = (byte) 1;
         flagU = 0;
         flagV = 0;
         cooldown = 500;
         staggerTime = 170;
         points = 4000;
         damage = 3;
         break;
      // Kinds 3 and 6 differ only in maxHp, msPerStep, staggerTime and damage.
      case 3:
         maxHp = 25;
         walkFrames = (byte) 2;
         stepJ = 0;
         stepS = 0;
         deathFrames = (byte) 2;
         flagE = 0;
         flagG = 0;
         flagH = 1;
         rangeK = 3;
         rangeL = 2;
         rangeM = 4;
         rangeN = 4;
         // reach is 40 for kinds 3 and 6, 50 for kinds 0 and 4, and 60 for kinds 1 and 5.
         reach = 40;
         flagi = (byte) 30;
         flagC = 0;
         flagB = 0;
         flagF = 0;
         flagD = 0;
         // Kind 3 takes 28 ms per step and kind 6 takes 18, the slowest and fastest of the pair.
         msPerStep = (byte) 28;
         rangeR = 1;
         resistance = 1;
         flagU = 0;
         flagV = 0;
         cooldown = 200;
         staggerTime = 130;
         points = 1200;
         damage = 3;
         tier = 2;
         break;
      case 4:
         maxHp = 1;
         walkFrames = (byte) 2;
         stepJ = 0;
         stepS = 0;
         deathFrames = (byte) 2;
         flagE = 0;
         flagG = 0;
         flagH = 1;
         rangeK = 8;
         rangeL = 9;
         rangeM = 6;
         rangeN = 4;
         reach = 50;
         flagi = (byte) 30;
         flagC = 0;
         flagB = 0;
         flagF = 2;
         flagD = 0;
         msPerStep = (byte) 16;
         rangeR = 6;
         resistance = 4;
         hurtFrames = (byte) 1;
         flagU = 0;
         flagV = 0;
         cooldown = 500;
         staggerTime = 500;
         points = 700;
         damage = 3;
         tier = 1;
         break;
      case 5:
         maxHp = 70;
         walkFrames = (byte) 2;
         stepJ = 0;
         stepS = 0;
         deathFrames = (byte) 3;
         flagE = 0;
         flagG = 0;
         flagH = 1;
         rangeK = 10;
         rangeL = 11;
         rangeM = 7;
         rangeN = 4;
         reach = 60;
         flagi = (byte) 15;
         flagC = 0;
         flagB = 0;
         flagF = 2;
         flagD = 0;
         msPerStep = (byte) 20;
         rangeR = 7;
         resistance = 4;
         hurtFrames = (byte) 1;
         flagU = 0;
         flagV = 0;
         cooldown = 500;
         staggerTime = 170;
         points = 6000;
         // Kind 5 deals 4 damage against kind 1's 3 and has 70 maxHp against 50; its points are
         // 6000 against 4000.
         damage = 4;
         break;
      case 6:
         maxHp = 6;
         walkFrames = (byte) 2;
         stepJ = 0;
         stepS = 0;
         deathFrames = (byte) 2;
         flagE = 0;
         flagG = 0;
         flagH = 1;
         rangeK = 3;
         rangeL = 2;
         rangeM = 4;
         rangeN = 4;
         reach = 40;
         flagi = (byte) 30;
         flagC = 0;
         flagB = 0;
         flagF = 0;
         flagD = 0;
         msPerStep = (byte) 18;
         rangeR = 1;
         resistance = 1;
         flagU = 0;
         flagV = 0;
         cooldown = 200;
         staggerTime = 230;
         points = 1200;
         damage = 6;
         tier = 2;
         break;
      }
   }
}
