package game;

// Stat preset, filled in by kind in the constructor.
class UnitStats {
   public short maxHp;
   public byte level;

   /**
    * Initializers in this class apply to every kind and change only where a case assigns the
    * field.
    */
   public byte flagC = 1;
   public byte flagB = 0;
   public byte flagD = 0;
   public byte flagF = 0;
   public byte stepJ;
   public byte stepS;
   public byte agility;

   public byte flagE = 0;
   public byte flagG = 0;
   public byte flagH;
   public byte rangeK;
   public byte rangeL;

   public byte rangeM = 0;
   public byte rangeN = 0;
   /**
    * cooldown, attackDelay, moveDelay, chaseDelay and maxTimer are shorts, so they hold at most
    * 32767.
    */
   public short cooldown = 1000;
   public byte spriteIndex = 16;
   /**
    * 127 is the largest byte value. Cases 3 and 6 never assign dropChance, so those kinds keep 127
    * while every other case sets 1.
    */
   public byte dropChance = 127;

   public byte rangeR;
   public byte resistance;

   public byte flagU = 0;
   public byte flagV = 0;
   public byte flagW = 0;
   public short attackDelay = 400;
   public byte expReward = 0;

   public byte flagi = 0;
   public short moveDelay = 200;
   public short chaseDelay = 200;
   public short maxTimer = 5000;
   public byte spawnCount = 5;
   /**
    * Cases 1 and 5 never assign tier, so those kinds keep 1.
    */
   public byte tier = (byte) 1;

   /**
    * Kinds 2 and anything above 6 match no case, so they keep only the field initializers. maxHp,
    * level, agility, flagH, the step fields and rangeK, rangeL and rangeR then stay 0.
    */
   public UnitStats(byte kind)
   {
      switch (kind)
      {
      // Kinds 0 and 4 share every value except maxHp, spriteIndex, maxTimer and tier.
      case 0:
         maxHp = 15;
         level = (byte) 2;
         stepJ = 0;
         stepS = 0;
         agility = (byte) 2;
         flagE = 0;
         flagG = 0;
         flagH = 1;
         rangeK = 8;
         rangeL = 9;
         rangeM = 6;
         rangeN = 4;
         expReward = 50;
         flagi = (byte) 30;
         flagC = 0;
         flagB = 0;
         flagF = 2;
         flagD = 0;
         spriteIndex = (byte) 26;
         rangeR = 6;
         resistance = 4;
         dropChance = (byte) 1;
         flagU = 0;
         flagV = 0;
         cooldown = 500;
         attackDelay = 500;
         maxTimer = 1000;
         spawnCount = 3;
         tier = 0;
         break;
      // Kinds 1 and 5 differ only in maxHp, maxTimer and spawnCount.
      case 1:
         maxHp = 50;
         level = (byte) 2;
         stepJ = 0;
         stepS = 0;
         agility = (byte) 3;
         flagE = 0;
         flagG = 0;
         flagH = 1;
         rangeK = 10;
         rangeL = 11;
         rangeM = 7;
         rangeN = 4;
         expReward = 60;
         flagi = 15;
         flagC = 0;
         flagB = 0;
         flagF = 2;
         flagD = 0;
         spriteIndex = (byte) 20;
         rangeR = 7;
         resistance = 4;
         dropChance = (byte) 1;
         flagU = 0;
         flagV = 0;
         cooldown = 500;
         attackDelay = 170;
         maxTimer = 4000;
         spawnCount = 3;
         break;
      // Kinds 3 and 6 differ only in maxHp, spriteIndex, attackDelay and spawnCount.
      case 3:
         maxHp = 25;
         level = (byte) 2;
         stepJ = 0;
         stepS = 0;
         agility = (byte) 2;
         flagE = 0;
         flagG = 0;
         flagH = 1;
         rangeK = 3;
         rangeL = 2;
         rangeM = 4;
         rangeN = 4;
         expReward = 40;
         flagi = (byte) 30;
         flagC = 0;
         flagB = 0;
         flagF = 0;
         flagD = 0;
         spriteIndex = (byte) 28;
         rangeR = 1;
         resistance = 1;
         flagU = 0;
         flagV = 0;
         cooldown = 200;
         attackDelay = 130;
         maxTimer = 1200;
         spawnCount = 3;
         tier = 2;
         break;
      case 4:
         maxHp = 1;
         level = (byte) 2;
         stepJ = 0;
         stepS = 0;
         agility = (byte) 2;
         flagE = 0;
         flagG = 0;
         flagH = 1;
         rangeK = 8;
         rangeL = 9;
         rangeM = 6;
         rangeN = 4;
         expReward = 50;
         flagi = (byte) 30;
         flagC = 0;
         flagB = 0;
         flagF = 2;
         flagD = 0;
         spriteIndex = (byte) 16;
         rangeR = 6;
         resistance = 4;
         dropChance = (byte) 1;
         flagU = 0;
         flagV = 0;
         cooldown = 500;
         attackDelay = 500;
         maxTimer = 700;
         spawnCount = 3;
         tier = 1;
         break;
      case 5:
         maxHp = 70;
         level = (byte) 2;
         stepJ = 0;
         stepS = 0;
         agility = (byte) 3;
         flagE = 0;
         flagG = 0;
         flagH = 1;
         rangeK = 10;
         rangeL = 11;
         rangeM = 7;
         rangeN = 4;
         expReward = 60;
         flagi = (byte) 15;
         flagC = 0;
         flagB = 0;
         flagF = 2;
         flagD = 0;
         spriteIndex = (byte) 20;
         rangeR = 7;
         resistance = 4;
         dropChance = (byte) 1;
         flagU = 0;
         flagV = 0;
         cooldown = 500;
         attackDelay = 170;
         maxTimer = 6000;
         spawnCount = 4;
         break;
      case 6:
         maxHp = 6;
         level = (byte) 2;
         stepJ = 0;
         stepS = 0;
         agility = (byte) 2;
         flagE = 0;
         flagG = 0;
         flagH = 1;
         rangeK = 3;
         rangeL = 2;
         rangeM = 4;
         rangeN = 4;
         expReward = 40;
         flagi = (byte) 30;
         flagC = 0;
         flagB = 0;
         flagF = 0;
         flagD = 0;
         spriteIndex = (byte) 18;
         rangeR = 1;
         resistance = 1;
         flagU = 0;
         flagV = 0;
         cooldown = 200;
         attackDelay = 230;
         maxTimer = 1200;
         spawnCount = 6;
         tier = 2;
         break;
      }
   }
}
