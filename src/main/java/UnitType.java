/**
 * Builds the fixed attribute set for one unit type. The constructor assigns shared defaults first,
 * then a switch on the type code 0 to 10 overwrites the fields that type needs, so a field a case
 * leaves alone keeps its default. Fields with no default (hitPoints, shotDelay, speeds, frame and
 * animation values, dropChance, dropAmount) stay at Java's zero when a case skips them, and all of
 * them are zero for a code outside 0 to 10. All fields are public and can be changed after
 * construction.
 */
public final class UnitType {

   /**
    * Set by every case, from 1 (types 2, 4, 8, 9, 10) up to 70 (type 5); 0 for an unlisted code.
    */
   public short hitPoints;   
   /**
    * 4 for types 0, 1, 2, 4 and 5; 3 for types 3 and 6; 2 for type 9; 1 for types 7, 8 and 10.
    */
   public byte shotDelay;   
   /**
    * Defaults to 1; every case except 7 and 8 sets it to 0, so only types 7 and 8 and unlisted
    * codes keep 1.
    */
   public byte enabled; 
   public byte firstStrike;  
   public byte secondStrike;
   /**
    * 4 for types 0, 1, 2, 4 and 5; every other type keeps 0.
    */
   public byte weaponType;
   public byte speedX;
   public byte speedY; 
   /**
    * 4 or 5 for types 0 to 6, 2 for type 9, and 0 for types 7, 8 and 10.
    */
   public byte frameCount;  
   /**
    * 1 only for types 7 to 10.
    */
   public byte jumpable;  
   public byte canFly;  
   /**
    * Start, end and speed go together. Types 7 to 10 use 0 to 3 at speed 3, and types 3 and 6 use
    * 1 to 4 at speed 3. Types 0 and 4 use 2 to 16 at 18, types 1 and 5 use 2 to 18 at 20, and type
    * 2 uses 0 to 0 at 4.
    */
   public byte animStart;  
   public byte animEnd;  
   public byte animSpeed; 
   /**
    * 12 for types 0 and 4, 13 for 1 and 5, 16 for 2, 5 for 3 and 6, 2 for 9, and 0 for 7, 8 and
    * 10.
    */
   public byte fireRange; 
   /**
    * 8 for types 0, 1, 4 and 5; 12 for type 2; 5 for types 3 and 6; 0 for types 7 to 10.
    */
   public byte fireDelay;    
   /**
    * Default 1000, kept by types 2 and 7 to 10; 500 for types 0, 1, 4 and 5; 200 for types 3 and
    * 6.
    */
   public short moveDelay;  
   /**
    * Default 16, kept by types 7 to 10; types 0 to 6 set values from 16 to 28.
    */
   public byte stepSize;  
   /**
    * Default 127, the largest byte; only types 0, 1, 4 and 5 lower it to 1.
    */
   public byte maxAmmo;        
   /**
    * 12 or 13 for types 0, 1 and 3 to 6; 0 for type 2, types 7 to 10 and unlisted codes.
    */
   public byte dropChance;       
   /**
    * 8 for every type whose dropChance is non-zero, and 0 for the rest.
    */
   public byte dropAmount;      
   public byte aggroFlag;     
   public byte alertFlag;   
   /**
    * Default 400, kept by types 7 to 10; the others range from 130 (type 3) to 500 (types 0 and
    * 4).
    */
   public short respawnTime;   
   /**
    * chaseFlag and wanderFlag are set only by types 0 to 6, to between 15 and 60; every other type
    * keeps 0.
    */
   public byte chaseFlag;  
   public byte wanderFlag;        
   /**
    * No case overrides this value, so every type gets 200.
    */
   public short wanderRange;     
   /**
    * Default 5000, kept by types 7 to 10; type 2 alone is negative at -1500, and type 5 is highest
    * at 6000.
    */
   public short scoreValue;  
   /**
    * Default 5, kept by types 7 to 10; 0 for type 2, 4 for type 5, 6 for type 6, and 3 for the
    * remaining types.
    */
   public byte sightRange;        
   /**
    * Default 1, kept by types 1, 4, 5, 7 and 8; 0 for type 0, 2 for types 3 and 6, and 3 for types
    * 2, 9 and 10.
    */
   public byte tier;
   
   /**
    * A case that omits a defaulted field inherits it. For example, types 1 and 5 keep tier 1, and
    * types 2, 3 and 6 keep maxAmmo 127.
    */
   public UnitType(byte type) {
      this.enabled = 1;
      this.firstStrike = 0;
      this.secondStrike = 0;
      this.weaponType = 0;
      this.jumpable = 0;
      this.canFly = 0;
      this.fireRange = 0;
      this.fireDelay = 0;
      this.moveDelay = 1000;
      this.stepSize = 16;
      this.maxAmmo = 127;
      this.aggroFlag = 0;
      this.alertFlag = 0;
      this.respawnTime = 400;
      this.chaseFlag = 0;
      this.wanderFlag = 0;
      this.wanderRange = 200;
      this.scoreValue = 5000;
      this.sightRange = 5;
      this.tier = 1;
      // An unlisted code matches no case and keeps only the defaults assigned above.
      switch(type) {
      case 0:
         this.hitPoints = 15;
         this.shotDelay = 4;
         this.speedX = 0;
         this.speedY = 0;
         this.frameCount = 4;
         this.jumpable = 0;
         this.canFly = 0;
         this.animStart = 2;
         this.animEnd = 16;
         this.animSpeed = 18;
         this.fireRange = 12;
         this.fireDelay = 8;
         this.chaseFlag = 50;
         this.wanderFlag = 30;
         this.enabled = 0;
         this.firstStrike = 0;
         this.weaponType = 4;
         this.secondStrike = 0;
         this.stepSize = 26;
         this.dropChance = 12;
         this.dropAmount = 8;
         this.maxAmmo = 1;
         this.aggroFlag = 0;
         this.alertFlag = 0;
         this.moveDelay = 500;
         this.respawnTime = 500;
         this.scoreValue = 1000;
         this.sightRange = 3;
         this.tier = 0;
         return;
      case 1:
         this.hitPoints = 50;
         this.shotDelay = 4;
         this.speedX = 0;
         this.speedY = 0;
         this.frameCount = 5;
         this.jumpable = 0;
         this.canFly = 0;
         this.animStart = 2;
         this.animEnd = 18;
         this.animSpeed = 20;
         this.fireRange = 13;
         this.fireDelay = 8;
         this.chaseFlag = 60;
         this.wanderFlag = 15;
         this.enabled = 0;
         this.firstStrike = 0;
         this.weaponType = 4;
         this.secondStrike = 0;
         this.stepSize = 20;
         this.dropChance = 13;
         this.dropAmount = 8;
         this.maxAmmo = 1;
         this.aggroFlag = 0;
         this.alertFlag = 0;
         this.moveDelay = 500;
         this.respawnTime = 170;
         this.scoreValue = 4000;
         this.sightRange = 3;
         return;
      case 2:
         this.hitPoints = 1;
         this.shotDelay = 4;
         this.speedX = 0;
         this.speedY = 0;
         this.frameCount = 4;
         this.jumpable = 0;
         this.canFly = 0;
         this.animStart = 0;
         this.animEnd = 0;
         this.animSpeed = 4;
         this.fireRange = 16;
         this.fireDelay = 12;
         this.chaseFlag = 50;
         this.wanderFlag = 60;
         this.enabled = 0;
         this.firstStrike = 0;
         this.weaponType = 4;
         this.secondStrike = 0;
         this.stepSize = 20;
         this.dropChance = 0;
         this.dropAmount = 0;
         this.aggroFlag = 0;
         this.alertFlag = 0;
         this.respawnTime = 170;
         this.scoreValue = -1500;
         this.sightRange = 0;
         this.tier = 3;
         return;
      case 3:
         this.hitPoints = 25;
         this.shotDelay = 3;
         this.speedX = 0;
         this.speedY = 0;
         this.frameCount = 5;
         this.jumpable = 0;
         this.canFly = 0;
         this.animStart = 1;
         this.animEnd = 4;
         this.animSpeed = 3;
         this.fireRange = 5;
         this.fireDelay = 5;
         this.chaseFlag = 40;
         this.wanderFlag = 30;
         this.enabled = 0;
         this.firstStrike = 0;
         this.weaponType = 0;
         this.secondStrike = 0;
         this.stepSize = 28;
         this.dropChance = 13;
         this.dropAmount = 8;
         this.aggroFlag = 0;
         this.alertFlag = 0;
         this.moveDelay = 200;
         this.respawnTime = 130;
         this.scoreValue = 1200;
         this.sightRange = 3;
         this.tier = 2;
         return;
      case 4:
         this.hitPoints = 1;
         this.shotDelay = 4;
         this.speedX = 0;
         this.speedY = 0;
         this.frameCount = 4;
         this.jumpable = 0;
         this.canFly = 0;
         this.animStart = 2;
         this.animEnd = 16;
         this.animSpeed = 18;
         this.fireRange = 12;
         this.fireDelay = 8;
         this.chaseFlag = 50;
         this.wanderFlag = 30;
         this.enabled = 0;
         this.firstStrike = 0;
         this.weaponType = 4;
         this.secondStrike = 0;
         this.stepSize = 16;
         this.dropChance = 12;
         this.dropAmount = 8;
         this.maxAmmo = 1;
         this.aggroFlag = 0;
         this.alertFlag = 0;
         this.moveDelay = 500;
         this.respawnTime = 500;
         this.scoreValue = 700;
         this.sightRange = 3;
         this.tier = 1;
         return;
      case 5:
         this.hitPoints = 70;
         this.shotDelay = 4;
         this.speedX = 0;
         this.speedY = 0;
         this.frameCount = 5;
         this.jumpable = 0;
         this.canFly = 0;
         this.animStart = 2;
         this.animEnd = 18;
         this.animSpeed = 20;
         this.fireRange = 13;
         this.fireDelay = 8;
         this.chaseFlag = 60;
         this.wanderFlag = 15;
         this.enabled = 0;
         this.firstStrike = 0;
         this.weaponType = 4;
         this.secondStrike = 0;
         this.stepSize = 20;
         this.dropChance = 13;
         this.dropAmount = 8;
         this.maxAmmo = 1;
         this.aggroFlag = 0;
         this.alertFlag = 0;
         this.moveDelay = 500;
         this.respawnTime = 170;
         this.scoreValue = 6000;
         this.sightRange = 4;
         return;
      case 6:
         this.hitPoints = 6;
         this.shotDelay = 3;
         this.speedX = 0;
         this.speedY = 0;
         this.frameCount = 5;
         this.jumpable = 0;
         this.canFly = 0;
         this.animStart = 1;
         this.animEnd = 4;
         this.animSpeed = 3;
         this.fireRange = 5;
         this.fireDelay = 5;
         this.chaseFlag = 40;
         this.wanderFlag = 30;
         this.enabled = 0;
         this.firstStrike = 0;
         this.weaponType = 0;
         this.secondStrike = 0;
         this.stepSize = 18;
         this.dropChance = 13;
         this.dropAmount = 8;
         this.aggroFlag = 0;
         this.alertFlag = 0;
         this.moveDelay = 200;
         this.respawnTime = 230;
         this.scoreValue = 1200;
         this.sightRange = 6;
         this.tier = 2;
         return;
      // Types 7 and 8 do not touch enabled, so they keep its default of 1. They also keep the
      // default fire, move, score and sight values.
      case 7:
         this.hitPoints = 15;
         this.shotDelay = 1;
         this.speedX = 0;
         this.speedY = 0;
         this.frameCount = 0;
         this.jumpable = 1;
         this.canFly = 0;
         this.animStart = 0;
         this.animEnd = 3;
         this.animSpeed = 3;
         return;
      case 8:
         this.hitPoints = 1;
         this.shotDelay = 1;
         this.speedX = 0;
         this.speedY = 0;
         this.frameCount = 0;
         this.jumpable = 1;
         this.canFly = 0;
         this.animStart = 0;
         this.animEnd = 3;
         this.animSpeed = 3;
         return;
      case 9:
         this.hitPoints = 1;
         this.shotDelay = 2;
         this.enabled = 0;
         this.firstStrike = 0;
         this.speedX = 0;
         this.speedY = 0;
         this.frameCount = 2;
         this.jumpable = 1;
         this.canFly = 0;
         this.animStart = 0;
         this.animEnd = 3;
         this.animSpeed = 3;
         this.fireRange = 2;
         this.tier = 3;
         return;
      case 10:
         this.hitPoints = 1;
         this.enabled = 0;
         this.firstStrike = 0; 
         this.shotDelay = 1;
         this.speedX = 0;
         this.speedY = 0;
         this.frameCount = 0;
         this.jumpable = 1;
         this.canFly = 0;
         this.animStart = 0;
         this.animEnd = 3;
         this.animSpeed = 3;
         this.tier = 3;
         break;
      default:
         break;
      }
   }
   
}
